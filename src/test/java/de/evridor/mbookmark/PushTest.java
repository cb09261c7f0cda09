/*
 * Robolectric tests that start the two push services with message intents and read the resulting
 * notifications from the shadow NotificationManager. deliver turns alternating key and value
 * strings into intent extras, so each fcm or gcm call is one message whose evridor keys set the
 * notification's id, texts, url, grouping and cancelling. A tap is simulated by starting
 * EvridorActivity with the notification's saved content intent and reading the url it loaded.
 */
package de.evridor.mbookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    private static void deliver(Class<? extends Service> service, String action, String... extras) {
        Intent intent = new Intent(action);
        // Expects an even number of strings, read as key, value, key, value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Runs the service's onStartCommand with the intent, flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static void fcm(String... data) {
        deliver(FcmListenerService.class, "com.google.firebase.MESSAGING_EVENT", data);
    }

    private static void gcm(String... data) {
        deliver(GCMListenerService.class, "com.google.android.c2dm.intent.RECEIVE", data);
    }

    private static String loadedAfterTap(Notification notification) {
        // The saved intent must target EvridorActivity; starting the activity with it yields the
        // url the notification leads to.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EvridorActivity.class.getName(), tap.getComponent().getClassName());
        return EvridorActivityTest.page(EvridorActivityTest.start(tap).get()).getLastLoadedUrl();
    }

    @Test
    public void firebaseMessageBecomesNotificationThatOpensPage() {
        fcm("evridor.id", "7", "evridor.title", "Tip", "evridor.message", "Matchday 3", "evridor.url", "https://www.evridor.com/tips");
        Notification notification = notifications.getNotification(7);
        assertEquals("Tip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Matchday 3", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://www.evridor.com/tips", loadedAfterTap(notification));

        // A message with the same id and cancel set to true removes the earlier notification.
        fcm("evridor.id", "7", "evridor.cancel", "true");
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void firebaseChatReminderAndGroupSummary() {
        fcm("evridor.id", "2", "evridor.title", "Chat", "evridor.message", "Anna: hi", "evridor.summarytext", "1 new message");
        // summarytext becomes the text of the public version shown on a locked screen.
        assertEquals("1 new message", notifications.getNotification(2).publicVersion.extras.getString(Notification.EXTRA_TEXT));

        fcm("evridor.id", "12321", "evridor.title", "Reminder");
        assertEquals(Notification.VISIBILITY_PUBLIC, notifications.getNotification(12321).visibility);

        // A group summary collects the numbered line keys into its text lines; line2 is absent and
        // is skipped rather than kept as an empty line.
        fcm("evridor.id", "9", "evridor.group", "chat", "evridor.groupsummary", "true",
                "evridor.line1", "Anna: hi", "evridor.line3", "Ben: ok");
        Notification summary = notifications.getNotification(9);
        assertEquals("chat", summary.getGroup());
        assertEquals(Arrays.asList("Anna: hi", "Ben: ok"), Arrays.asList(summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    @Test
    public void newTokenIsStoredAndToldToSite() throws Exception {
        // The new token is stored and then appears in the user agent once a page starts in a new
        // activity.
        deliver(FcmListenerService.class, "com.google.firebase.messaging.NEW_TOKEN", "token", "fcm-token-9");
        EvridorActivity activity = EvridorActivityTest.start().get();
        WebView webView = EvridorActivityTest.webView(activity);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, BuildConfig.START_URL, null);
        assertTrue(webView.getSettings().getUserAgentString().contains("fcm-token-9"));
    }

    @Test
    public void gcmMessageBecomesNotificationThatOpensPage() {
        gcm("from", "sender", "evridor.id", "2", "evridor.title", "Chat", "evridor.message", "Anna: hi",
                "evridor.relativeUrl", "/chat/5", "evridor.autocancel", "false", "evridor.summarytext", "1 new message");
        Notification notification = notifications.getNotification(2);
        assertEquals("Anna: hi", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals("1 new message", notification.publicVersion.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("https://www.evridor.com/chat/5", loadedAfterTap(notification));

        gcm("evridor.id", "2", "evridor.cancel", "true");
        assertNull(notifications.getNotification(2));
    }
}
