/*
 * Parses the string map of a push message into fixed notification settings that FcmListenerService
 * reads when building or cancelling a notification. Absent text values become empty strings, flags
 * compare against exact lowercase strings, and an id that is missing or not a number becomes 0.
 */
package de.evridor.mbookmark;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class EvridorNotification {

    private static final String NOTIFICATION_ID = "evridor.id";
    private static final String NOTIFICATION_AUTOCANCEL = "evridor.autoCancel";
    private static final String NOTIFICATION_TITLE = "evridor.title";
    private static final String NOTIFICATION_URL = "evridor.url";
    private static final String NOTIFICATION_TEXT = "evridor.message";
    private static final String NOTIFICATION_CANCEL = "evridor.cancel";
    private static final String NOTIFICATION_ONGOING = "evridor.ongoing";
    private static final String NOTIFICATION_SUMMARY_TEXT = "evridor.summarytext";
    private static final String NOTIFICATION_LINE1 = "evridor.line1";
    private static final String NOTIFICATION_LINE2 = "evridor.line2";
    private static final String NOTIFICATION_LINE3 = "evridor.line3";
    private static final String NOTIFICATION_LINE4 = "evridor.line4";
    private static final String NOTIFICATION_LINE5 = "evridor.line5";
    private static final String NOTIFICATION_GROUP = "evridor.group";
    private static final String NOTIFICATION_GROUP_SUMMARY = "evridor.groupsummary";
    private static final String NOTIFICATION_BIGCONTENTTITLE = "evridor.bigcontenttitle";

    /**
     * Notification slot: 2 marks chat and 12321 a public one in FcmListenerService; notifications
     * sharing an id replace each other.
     */
    private final int id;
    private final boolean autoCancel;
    private final String title;
    private final String text;
    private final String url;
    private final boolean cancel;
    private final boolean ongoing;
    private final String summaryText;
    /**
     * Up to five inbox lines, used only when the notification is a group summary.
     */
    private final ArrayList<String> lines = new ArrayList<>(5);
    private final String group;
    private final boolean groupSummary;
    private final String bigContentTitle;

    EvridorNotification(final Map<String, String> data) {
        // An absent id becomes the empty string, which Integer.valueOf rejects, so it is logged
        // and the id stays 0; 12321 parses to 12321.
        String idStr = nullToEmptyString(data.get(NOTIFICATION_ID));
        int idNum = 0;
        try {
            idNum = Integer.valueOf(idStr);
        } catch (NumberFormatException e) {
            Log.e(getClass().getSimpleName(), "Error parsing notification id " + idStr, e);
        }
        this.id = idNum;

        // Defaults to true: only the exact string false turns auto-cancel off, so an absent value
        // or FALSE leaves it on.
        autoCancel = !"false".equals(data.get(NOTIFICATION_AUTOCANCEL));

        title = nullToEmptyString(data.get(NOTIFICATION_TITLE));

        text = nullToEmptyString(data.get(NOTIFICATION_TEXT));

        url = nullToEmptyString(data.get(NOTIFICATION_URL));

        // cancel, ongoing and groupSummary default the other way: only the exact string true sets
        // them.
        cancel = "true".equals(data.get(NOTIFICATION_CANCEL));

        ongoing = "true".equals(data.get(NOTIFICATION_ONGOING));

        summaryText = nullToEmptyString(data.get(NOTIFICATION_SUMMARY_TEXT));

        groupSummary = "true".equals(data.get(NOTIFICATION_GROUP_SUMMARY));

        group = nullToEmptyString(data.get(NOTIFICATION_GROUP));

        bigContentTitle = nullToEmptyString(data.get(NOTIFICATION_BIGCONTENTTITLE));

        final String line1 = data.get(NOTIFICATION_LINE1);
        final String line2 = data.get(NOTIFICATION_LINE2);
        final String line3 = data.get(NOTIFICATION_LINE3);
        final String line4 = data.get(NOTIFICATION_LINE4);
        final String line5 = data.get(NOTIFICATION_LINE5);

        // Lines keep the order 1 to 5 and skip null or empty values, so with only line1 and line3
        // the list holds two entries with no gap.
        if(!TextUtils.isEmpty(line1)) {
            lines.add(line1);
        }
        if(!TextUtils.isEmpty(line2)) {
            lines.add(line2);
        }
        if(!TextUtils.isEmpty(line3)) {
            lines.add(line3);
        }
        if(!TextUtils.isEmpty(line4)) {
            lines.add(line4);
        }
        if(!TextUtils.isEmpty(line5)) {
            lines.add(line5);
        }
    }

    public int getId() { return id; }
    public boolean isAutoCancel() { return autoCancel; }
    public boolean isCancel() { return cancel; }
    public boolean isGroupSummary() { return groupSummary; }
    public String getGroup() { return group; }
    public String getBigContentTitle() { return bigContentTitle; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getUrl() { return url; }
    public boolean isOngoing() { return ongoing; }
    public String getSummaryText() { return summaryText; }
    /**
     * Returns the list itself, not a copy.
     */
    public ArrayList<String> getLines() { return lines; }

    private static String nullToEmptyString(String string) {
        return string == null ? "" : string;
    }
}
