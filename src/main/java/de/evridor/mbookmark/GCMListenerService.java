/*
 * Turns incoming push-message bundles into Android notifications. onMessageReceived passes each
 * bundle to sendNotification, which reads string extras under the evridor.* keys and fills
 * defaults. It then either cancels the notification with the parsed id, or builds one and posts
 * it; tapping it opens EvridorActivity with the message's relative URL. The parsed id is the
 * notification slot, so a later message with the same id replaces or removes the earlier one. The
 * deleted, sent and send-error callbacks do nothing.
 */
package de.evridor.mbookmark;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.ArrayList;
import java.util.Random;

public class GCMListenerService extends GcmListenerService {
    /**
     * Bundle keys read by sendNotification. Every value is read as a String, so flags count as set
     * only when the text is exactly "true".
     */
    private static final String NOTIFICATION_ID = "evridor.id";
    private static final String NOTIFICATION_ONGOING = "evridor.ongoing";
    private static final String NOTIFICATION_CANCEL = "evridor.cancel";
    private static final String NOTIFICATION_AUTOCANCEL = "evridor.autocancel";
    private static final String NOTIFICATION_TEXT = "evridor.message";
    private static final String NOTIFICATION_TITLE = "evridor.title";
    private static final String NOTIFICATION_REL_URL = "evridor.relativeUrl";
    private static final String NOTIFICATION_SUMMARY_TEXT = "evridor.summarytext";
    private static final String NOTIFICATION_GROUP = "evridor.group";
    private static final String NOTIFICATION_GROUP_SUMMARY = "evridor.groupsummary";
    private static final String NOTIFICATION_BIGCONTENTTITLE = "evridor.bigcontenttitle";
    /**
     * Up to five inbox lines. They are shown only on a group summary notification.
     */
    private static final String NOTIFICATION_LINE1 = "evridor.line1";
    private static final String NOTIFICATION_LINE2 = "evridor.line2";
    private static final String NOTIFICATION_LINE3 = "evridor.line3";
    private static final String NOTIFICATION_LINE4 = "evridor.line4";
    private static final String NOTIFICATION_LINE5 = "evridor.line5";


    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageSent(String msgId) {

    }

    @Override
    public void onSendError(String msgId, String error) {

    }


    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The sender is not checked, so every received message is handled the same way.
        sendNotification(data);
    }

    /**
     * Parses the id the same way sendNotification does, so cancelling the same id string hits the
     * same slot; text that is not a number falls back to slot 0.
     */
    public void cancelNotification(Context context, String notificationId) {
        NotificationManager notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 0;
        try {
            id = Integer.valueOf(notificationId);
        } catch (Exception ignore) {
        }

        notificationManager.cancel(id);
    }

    public void sendNotification(Bundle data) {
        String notificationId = data.getString(NOTIFICATION_ID);
        String autocancel = data.getString(NOTIFICATION_AUTOCANCEL);
        String title = data.getString(NOTIFICATION_TITLE);
        String contentText = data.getString(NOTIFICATION_TEXT);
        String relativeUrl = data.getString(NOTIFICATION_REL_URL);
        String cancel = data.getString(NOTIFICATION_CANCEL);
        String ongoing = data.getString(NOTIFICATION_ONGOING);
        String summaryText = data.getString(NOTIFICATION_SUMMARY_TEXT);
        String groupSummary = data.getString(NOTIFICATION_GROUP_SUMMARY);
        String group = data.getString(NOTIFICATION_GROUP);
        String bigContentTitle = data.getString(NOTIFICATION_BIGCONTENTTITLE);
        String line1 = data.getString(NOTIFICATION_LINE1);
        String line2 = data.getString(NOTIFICATION_LINE2);
        String line3 = data.getString(NOTIFICATION_LINE3);
        String line4 = data.getString(NOTIFICATION_LINE4);
        String line5 = data.getString(NOTIFICATION_LINE5);

        // Missing strings become empty strings, so the builder setters and the equals checks below
        // never get null; a missing id ends up as "" and then parses to 0.
        if (notificationId == null)
            notificationId = "";

        if (title == null)
            title = "";

        if (contentText == null)
            contentText = "";

        if (relativeUrl == null)
            relativeUrl = "";

        if (cancel == null)
            cancel = "";

        if (ongoing == null)
            ongoing = "";

        if (summaryText == null)
            summaryText = "";

        if (groupSummary == null)
            groupSummary = "";

        if (group == null)
            group = "";

        if (bigContentTitle == null)
            bigContentTitle = "";

        // Unlike the cancel and ongoing flags, auto-cancel is on unless the message says
        // otherwise; any value other than exact "true", for example "TRUE" or "1", turns it off.
        if (autocancel == null)
            autocancel = "true";

        // Empty or missing lines are skipped and the order is kept; for example, if only line1 and
        // line3 are set, the list holds those two.
        ArrayList<String> inboxLines = new ArrayList<>(5);
        if (!TextUtils.isEmpty(line1))
            inboxLines.add(line1);

        if (!TextUtils.isEmpty(line2))
            inboxLines.add(line2);

        if (!TextUtils.isEmpty(line3))
            inboxLines.add(line3);

        if (!TextUtils.isEmpty(line4))
            inboxLines.add(line4);

        if (!TextUtils.isEmpty(line5))
            inboxLines.add(line5);


        NotificationManager notificationManager =(NotificationManager)   getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 0;
        try {
            // If the id is "", "abc" or out of int range, the exception is swallowed and id stays
            // 0, so all such messages share one slot.
            id = Integer.valueOf(notificationId);
        } catch (Exception ignore) {
        }

        // A cancel request ignores every other field and builds nothing.
        if ("true".equals(cancel)) {
            notificationManager.cancel(id);
        } else {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            // Only id "2" gets the chat icon and, further down, a separate lock-screen version;
            // every other id, including ones that fail to parse, gets the reminder icon.
            if ("2".equals(notificationId)) {
                mBuilder.setSmallIcon(R.drawable.chat_notification);
            } else {
                mBuilder.setSmallIcon(R.drawable.tipperinnerung_notification);
            }

            // Inbox style is applied only when a group is named and groupSummary is "true";
            // otherwise the inbox lines, bigContentTitle and summaryText have no effect here.
            if (!TextUtils.isEmpty(group)) {
                mBuilder.setGroup(group);
                if ("true".equals(groupSummary)) {
                    mBuilder.setGroupSummary(true);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (String line: inboxLines) {
                        inboxStyle.addLine(line);
                    }
                    inboxStyle.setBigContentTitle(bigContentTitle);
                    inboxStyle.setSummaryText(summaryText);
                    mBuilder.setStyle(inboxStyle);
                }
            }

            mBuilder.setContentTitle(title);
            mBuilder.setContentText(contentText);
            mBuilder.setColor(getResources().getColor(R.color.notification_background));
            // Reposting to the same id then updates the notification without sounding or vibrating
            // again.
            mBuilder.setOnlyAlertOnce(true);
            mBuilder.setOngoing("true".equals(ongoing));
            mBuilder.setAutoCancel("true".equals(autocancel));

            //public version shows title and summary text
            if ("2".equals(notificationId) && !TextUtils.isEmpty(summaryText)) {
                // On the lock screen, this copy shows summaryText in place of the real content
                // text, and it always auto-cancels whatever autocancel says.
                NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(this);
                publicBuilder.setSmallIcon(R.drawable.chat_notification);
                publicBuilder.setContentTitle(title);
                publicBuilder.setContentText(summaryText);
                publicBuilder.setColor(getResources().getColor(R.color.notification_background));
                publicBuilder.setOnlyAlertOnce(true);
                publicBuilder.setOngoing("true".equals(ongoing));
                publicBuilder.setAutoCancel(true);
                Notification publicNotification = publicBuilder.build();
                mBuilder.setPublicVersion(publicNotification);
            }

            //if notification id is 12321 then the notification is public
            if ("12321".equals(notificationId)) {
                // Full content on the lock screen; because the id is never "2" here, this branch
                // and the public copy above never both apply.
                mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            mBuilder.extend(new NotificationCompat.WearableExtender());

            Intent resultIntent = new Intent(this, EvridorActivity.class);
            // Passed even when empty, so the activity always receives the extra.
            resultIntent.putExtra(EvridorActivity.EXTRA_RELATIVE_URL, relativeUrl);

            //unique action per notification
            resultIntent.setAction(Long.toString(System.currentTimeMillis()));

            // An already running EvridorActivity is brought to the top and receives the intent,
            // instead of a new copy being stacked.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Random randNum = new Random();
            // The request code is drawn from 0 to 543253.
            int pendingId = randNum.nextInt(543254);

            // FLAG_UPDATE_CURRENT would overwrite the extras of a matching PendingIntent that
            // already exists. The time-based action makes each intent distinct, so older
            // notifications keep their own relative URL.
            PendingIntent pIntent = PendingIntent.getActivity(this, pendingId,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pIntent);
            // Posting under an id that is already showing replaces that notification rather than
            // adding a second one.
            notificationManager.notify(id, mBuilder.build());
        }
    }
}
