/*
 * Turns each Firebase Cloud Messaging data message into a system notification, or cancels one,
 * keyed by the id inside the payload as parsed by EvridorNotification. onCreate prepares the
 * notification manager and, from Android O on, the channel whose id every builder uses; before O
 * channelId stays null and has no effect. Chat notifications (id 2) may get a lock-screen version,
 * and other ids only set visibility. Tapping a notification reopens EvridorActivity with the
 * payload URL, which its onResume loads. onNewToken stores each new token in the default
 * preferences.
 */
package de.evridor.mbookmark;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Same id as MESSAGE_ID_CHAT, which the activity cancels on resume.
     */
    private static final int CHAT_ID = 2;
    /**
     * Only notifications with this id are set to public lock-screen visibility.
     */
    private static final int TIPPERINNERUNG_ID = 12321;

    private NotificationManager notificationManager;
    private String channelId;

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from O on; creating a channel with an existing id again
        // only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = getApplicationContext().getString(R.string.notification_channel_id);
            String notificationTitle = getApplicationContext().getString(R.string.notification_channel_title);
            String notificationDescription = getApplicationContext().getString(
                    R.string.notification_channel_description);
            NotificationChannel channel = new NotificationChannel(channelId, notificationTitle,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(notificationDescription);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        sendNotification(data);
    }

    /**
     * Called if new id was generated for this instance
     */
    @Override
    public void onNewToken(String registrationId) {
        Log.i(getClass().getSimpleName(), "FCM Registration Token received");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(EvridorActivity.PROPERTY_REG_ID, registrationId);
        // commit writes synchronously, so the token is on disk when the method returns.
        editor.commit();
    }

    /**
     * Issues a notification based on the dictionary keys. Updates or deletes previous notification with same id.
     * <p/>
     * If you don't want that a notification is cancelled if you touch it or if you want to display a constant
     * notification, set evridor.autoCancel to "false"
     *
     * @param data Dictionary with data for the notification. For details values see if clauses.
     */
    public void sendNotification(Map<String, String> data) {
        EvridorNotification notification = new EvridorNotification(data);

        // A cancel message removes the shown notification with that id and builds nothing.
        if (notification.isCancel()) {
            notificationManager.cancel(notification.getId());
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            if (CHAT_ID == notification.getId()) {
                initChatNotification(notification, builder);
            } else {
                initNonChatNotification(notification, builder);
            }

            // Grouping applies only with a non-empty group; the inbox lines, big title and summary
            // text are used only for the group's summary notification.
            if (!TextUtils.isEmpty(notification.getGroup())) {
                builder.setGroup(notification.getGroup());
                if (notification.isGroupSummary()) {
                    builder.setGroupSummary(true);
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (String line : notification.getLines()) {
                        inboxStyle.addLine(line);
                    }
                    inboxStyle.setBigContentTitle(notification.getBigContentTitle());
                    inboxStyle.setSummaryText(notification.getSummaryText());
                    builder.setStyle(inboxStyle);
                }
            }
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getText());
            builder.setColor(getResources().getColor(R.color.notification_background));
            // Updates that reuse an id change the shown notification without sounding again.
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(notification.isOngoing());
            builder.setAutoCancel(notification.isAutoCancel());

            builder.extend(new NotificationCompat.WearableExtender());

            // Creates an explicit intent for an ResultActivity in the app
            Intent resultIntent = new Intent(this, EvridorActivity.class);
            resultIntent.putExtra(EvridorActivity.EXTRA_URL, notification.getUrl());
            // The timestamp action makes each intent distinct, since intent matching ignores
            // extras, and it is not ACTION_MAIN, so the activity's intentHasUrlToLoad accepts it.
            resultIntent.setAction(Long.toString(System.currentTimeMillis()));
            // A running activity is brought to the front and gets the intent through onNewIntent
            // instead of a new instance being created.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request codes are random in 0 to 543253; if one repeats for an equal intent,
            // FLAG_UPDATE_CURRENT swaps in the new extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, new Random().nextInt(543254), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(resultPendingIntent);

            // Posting under an existing id replaces that notification.
            notificationManager.notify(notification.getId(), builder.build());
        }
    }

    private void initChatNotification(EvridorNotification notification, NotificationCompat.Builder builder) {
        builder.setSmallIcon(R.drawable.chat_notification);

        // With a summary text, the lock screen shows a public copy whose body is that summary
        // instead of the message text, and it always auto-cancels.
        if (!TextUtils.isEmpty(notification.getSummaryText())) {

            NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(this, channelId);
            publicBuilder.setSmallIcon(R.drawable.chat_notification);

            publicBuilder.setContentTitle(notification.getTitle());
            publicBuilder.setContentText(notification.getSummaryText());
            publicBuilder.setColor(getResources().getColor(R.color.notification_background));
            publicBuilder.setOnlyAlertOnce(true);
            publicBuilder.setOngoing(notification.isOngoing());
            publicBuilder.setAutoCancel(true);

            builder.setPublicVersion(publicBuilder.build());
        }
    }

    private void initNonChatNotification(EvridorNotification notification, NotificationCompat.Builder builder) {
        Log.d("NOTIFICATION", "init non chat notification");
        builder.setSmallIcon(R.drawable.chat_notification);
        if (TIPPERINNERUNG_ID == notification.getId()) {
            // Visibility takes effect only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
        }
    }

    /**
     * Uses the passed context's manager rather than the field, because GooglePushService calls
     * this on an instance created with new, where onCreate never ran. An id that fails to parse is
     * logged and 0 is cancelled; "2" cancels the chat notification.
     */
    public void cancelNotification(Context context, String notificationId) {
        // Pick notification NotificationManager.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Dismiss any previously shown notification with this id.
        int id = 0;
        try {
            id = Integer.valueOf(notificationId);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Error parsing String as int: " + notificationId, e);
        }
        notificationManager.cancel(id);
    }
}
