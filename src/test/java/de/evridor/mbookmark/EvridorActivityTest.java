/*
 * Robolectric tests that start EvridorActivity and check it through the WebView's shadow: the url
 * and headers it loaded last and the client callbacks it installed. The static helpers and HEADERS
 * are shared with the other test classes in this package. Tests drive the activity by calling its
 * WebViewClient and WebChromeClient callbacks directly, and by sending broadcasts and idling the
 * main looper so receivers run before the assertions.
 */
package de.evridor.mbookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EvridorActivityTest {

    /**
     * The extra headers expected on every page load, compared by equals with the map the shadow
     * recorded.
     */
    static final Object HEADERS = Collections.singletonMap("X-Evridor-App", "android-55");

    /**
     * setup() runs the lifecycle through resume and visible, so the first page has already been
     * loaded when this returns.
     */
    static ActivityController<EvridorActivity> start(Intent intent) {
        return Robolectric.buildActivity(EvridorActivity.class, intent).setup();
    }

    static ActivityController<EvridorActivity> start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static ShadowWebView page(Activity activity) {
        return shadowOf(webView(activity));
    }

    @Test
    public void startShowsMainLayoutAndLoadsStartUrl() {
        EvridorActivity activity = start().get();

        assertNotNull(activity.findViewById(R.id.progress));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_error).getVisibility());
        FrameLayout adContainer = activity.findViewById(R.id.adContainer);
        assertTrue(adContainer.getChildAt(0) instanceof PublisherAdView);
        assertEquals(BuildConfig.START_URL, page(activity).getLastLoadedUrl());
        assertEquals(HEADERS, page(activity).getLastAdditionalHttpHeaders());
    }

    @Test
    public void linkFromOutsideLoadsEvridorPagesOnly() {
        // Links from a VIEW intent or from the EXTRA_URL extra are loaded as given when their host
        // is an evridor site; a link whose host is elsewhere loads nothing, even with evridor.de
        // in its path.
        String link = "https://forum.evridor.de/thread/7";
        EvridorActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        assertEquals(link, page(activity).getLastLoadedUrl());
        assertEquals(HEADERS, page(activity).getLastAdditionalHttpHeaders());

        String tapped = "https://www.evridor.com/chat/3";
        activity = start(new Intent("1").putExtra(EvridorActivity.EXTRA_URL, tapped)).get();
        assertEquals(tapped, page(activity).getLastLoadedUrl());

        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.example/evridor.de"))).get();
        assertNull(page(activity).getLastLoadedUrl());
    }

    @Test
    public void lostConnectionShowsErrorPageAndReloadsWhenConnected() throws Exception {
        EvridorActivity activity = start().get();
        WebView webView = webView(activity);
        String failed = "https://www.evridor.com/forum";
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", failed);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error).getVisibility());
        // The error page is loaded as data with the asset folder as base url, so its reference to
        // trebuchet.ttf resolves to the font asset, whose existence the open call checks.
        ShadowWebView.LoadDataWithBaseURL errorPage = page(activity).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", errorPage.baseUrl);
        assertTrue(errorPage.data.contains("trebuchet.ttf"));
        activity.getAssets().open("trebuchet.ttf").close();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the broadcast must not trigger a reload, so the last url stays
        // the start url.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(BuildConfig.START_URL, page(activity).getLastLoadedUrl());

        // Restoring the saved network info makes the same broadcast count as connected: the failed
        // url loads again with the headers and the error view is hidden.
        shadowOf(cm).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(failed, page(activity).getLastLoadedUrl());
        assertEquals(HEADERS, page(activity).getLastAdditionalHttpHeaders());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_error).getVisibility());
    }

    @Test
    public void fileUploadHandsPickedFileOrNothingToPage() {
        EvridorActivity activity = start().get();
        WebView webView = webView(activity);
        // A one-slot array lets the lambda keep the value handed to the page, including null after
        // a cancelled pick.
        Uri[][] received = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        Uri picked = Uri.parse("content://files/photo.png");
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The chooser wraps a GET_CONTENT intent; the result sent back carries the picked uri as
        // its data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        // The first chooser intent is reused for this result; a cancel without data must hand null
        // to the callback, overwriting the earlier array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void resumeRecreateBackAndProgress() {
        ActivityController<EvridorActivity> controller = start();
        EvridorActivity activity = controller.get();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 2 is posted before pause so the test can see that resuming clears
        // it; resume also calls appResume in the page.
        nm.notify(2, new android.app.Notification());

        controller.pause().resume();
        assertNull(shadowOf(nm).getNotification(2));
        assertEquals("javascript:appResume()", page(activity).getLastLoadedUrl());

        WebView webView = webView(activity);
        ProgressBar progress = activity.findViewById(R.id.progress);
        // Progress is shown from page start with the chrome client's percentage and hidden again
        // when the page finishes.
        page(activity).getWebViewClient().onPageStarted(webView, "https://www.evridor.com/a", null);
        page(activity).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        page(activity).getWebViewClient().onPageFinished(webView, "https://www.evridor.com/a");
        assertEquals(View.GONE, progress.getVisibility());

        // Two history entries let the back key go back instead of leaving, so onKeyDown returns
        // true and goBack runs once.
        page(activity).pushEntryToHistory("https://www.evridor.com/a");
        page(activity).pushEntryToHistory("https://www.evridor.com/b");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page(activity).getGoBackInvocations());

        // The recreated activity loads the page the back key returned to, not the start url.
        activity = controller.recreate().get();
        assertEquals("https://www.evridor.com/a", page(activity).getLastLoadedUrl());
        assertEquals(HEADERS, page(activity).getLastAdditionalHttpHeaders());
    }

    @Test
    public void missingPlayServicesShowErrorDialogInstalledOnesNone() {
        // Without the Play Services package start shows a dialog; once a PackageInfo with that
        // name is installed, no dialog appears, and reset makes sure the null check sees only the
        // second start.
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.reset();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
