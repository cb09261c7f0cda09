/*
 * Robolectric tests of the activity's WebViewClient, called directly on an activity started for
 * each test. DownloadProvider records the id of the last enqueued download and answers queries
 * with a row built from that stored request and a status the test sets; DebuggableWebView records
 * the last value passed to setWebContentsDebuggingEnabled. Downloads finish by broadcasting
 * DOWNLOAD_COMPLETE and idling the main looper, after which the test reads the started activity or
 * the latest toast.
 */
package de.evridor.mbookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EvridorWebViewClientTest.DownloadProvider.class, EvridorWebViewClientTest.DebuggableWebView.class})
public class EvridorWebViewClientTest {

    /** The host's download provider: answers the enqueued request with its file and type. */
    @Implements(DownloadManager.class)
    public static class DownloadProvider extends ShadowDownloadManager {
        /**
         * Status reported for every queried download; the test sets it before the completion
         * broadcast.
         */
        static int status;
        /**
         * Id of the most recent enqueue, used by the test to fetch the request the client built.
         */
        static long enqueued;

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            return enqueued = super.enqueue(request);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only the first queried id is answered; the row's path and uri come from its stored
            // request, while the media type is always application/pdf.
            long id = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()[0];
            ShadowRequest request = Shadow.extract(getRequest(id));
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_URI});
            cursor.addRow(new Object[] {status, request.getDestination().getPath(), "application/pdf", request.getUri()});
            return cursor;
        }
    }

    /** Remembers whether the app opened its pages to remote debugging. */
    @Implements(WebView.class)
    public static class DebuggableWebView extends ShadowWebView {
        /**
         * False unless the app's last call passed true.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    // JUnit creates a new instance per test, so each test starts its own activity and uses the
    // client that activity installed.
    private final EvridorActivity activity = EvridorActivityTest.start().get();
    private final WebView webView = EvridorActivityTest.webView(activity);
    private final WebViewClient client = shadowOf(webView).getWebViewClient();

    @Test
    public void evridorLinksStayOtherLinksOpenInAnotherApp() {
        // False keeps evridor hosts, including other country domains, in the WebView; true means
        // the client handled the url itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.evridor.co.uk/forum"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://evridor.de/"));

        // notevridor.de shows the host check is not a plain suffix match; mailto is handed to
        // another app like any other non-evridor url.
        for (String external : new String[] {"https://example.com/", "https://notevridor.de/", "mailto:info@evridor.de"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, external));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(external, opened.getDataString());
        }

        // With activity checking on, no app resolves the market link, yet the client still reports
        // it as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=de.evridor.mbookmark"));
    }

    @Test
    public void downloadGoesToDownloadManagerAndOpensInViewer() {
        String link = "https://www.evridor.de/files/table.pdf";
        // The site's cookie must be copied into the download request's Cookie header so the server
        // sees the same session.
        CookieManager.getInstance().setCookie("https://www.evridor.de", "session=42");
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        DownloadManager dm = (DownloadManager) activity.getSystemService(DownloadManager.class);
        DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(dm)).getRequest(DownloadProvider.enqueued);
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=42")));

        DownloadProvider.status = DownloadManager.STATUS_SUCCESSFUL;
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(activity.getMainLooper()).idle();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        // The viewer gets a content uri from the app's file provider for the downloaded file name,
        // with only read permission granted.
        assertEquals(Uri.parse("content://de.evridor.mbookmark.fileprovider/downloads/table.pdf"), viewer.getData());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, viewer.getFlags());

        // With no activity able to show the file, the same broadcast ends in the unknown_filetype
        // toast naming the media type.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unknown_filetype, "application/pdf"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadShowsToast() {
        String link = "https://www.evridor.de/files/results.csv";
        client.shouldOverrideUrlLoading(webView, link);
        // A failed status makes the client toast download_failed with the original link.
        DownloadProvider.status = DownloadManager.STATUS_FAILED;
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.download_failed, link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageStartTellsSiteAboutDevice() throws Exception {
        String original = webView.getSettings().getUserAgentString();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(EvridorActivity.PROPERTY_REG_ID, "token-1").commit();

        // Called twice to show the device data is appended to the original user agent only once:
        // the rest after ;deviceConfig= must parse as a single url-encoded JSON object.
        client.onPageStarted(webView, "https://www.evridor.com/", null);
        client.onPageStarted(webView, "https://www.evridor.com/", null);
        String userAgent = webView.getSettings().getUserAgentString();
        String prefix = original + ";deviceConfig=";
        assertTrue(userAgent.startsWith(prefix));
        JSONObject device = new JSONObject(URLDecoder.decode(userAgent.substring(prefix.length()), "UTF-8"));
        assertEquals("token-1", device.getString("pushToken"));
        assertTrue(device.getBoolean("pushAllowed"));
        assertEquals(55, device.getInt("appVersion"));
    }

    @Test
    public void certificateErrorCancelsPage() {
        SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, "https://www.evridor.com/"));
        assertTrue(shadowOf(handler).wasCancelCalled());

        SslError mismatch = new SslError(SslError.SSL_IDMISMATCH, (android.net.http.SslCertificate) null, "https://www.evridor.com/");
        handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        int sdk = Build.VERSION.SDK_INT;
        // The id mismatch case runs with SDK_INT lowered to GINGERBREAD_MR1, restored in finally,
        // and must cancel too.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
        try {
            client.onReceivedSslError(webView, handler, mismatch);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void releaseBuildKeepsPagesClosedToRemoteDebugging() {
        // The activity was started in the field initializer, so any call enabling debugging would
        // already have set the flag.
        assertFalse(DebuggableWebView.debugging);
    }
}
