/*
 * Robolectric tests of the object the activity registers on its WebView under the name Android,
 * called directly as the page would call it. RecordingWebView keeps every url passed to loadUrl
 * with headers, so several javascript: calls in a row can be checked, while lastLoaded reads only
 * the latest. Each test starts its own activity and takes the interface and the ad view, the ad
 * container's first child.
 */
package de.evridor.mbookmark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvridorWebViewJavaScriptInterfaceTest.RecordingWebView.class)
public class EvridorWebViewJavaScriptInterfaceTest {

    /** Keeps every url the app loads, javascript: calls to the page included. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Per shadow instance, so it holds only the loads of this test's WebView.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            loaded.add(url);
            super.loadUrl(url, headers);
        }
    }

    private final EvridorActivity activity = EvridorActivityTest.start().get();
    private final WebView webView = EvridorActivityTest.webView(activity);
    private final EvridorWebViewJavaScriptInterface page =
            (EvridorWebViewJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android");
    private final PublisherAdView adView =
            (PublisherAdView) ((android.view.ViewGroup) activity.findViewById(R.id.adContainer)).getChildAt(0);

    private String lastLoaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void pageBridgeSharesOpensSettingsStoresStartUrlAndCancels() {
        // shareText opens a chooser whose wrapped intent carries the text; showAppSettings opens
        // notification settings for this package.
        page.shareText("Join my group");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Join my group", share.getStringExtra(Intent.EXTRA_TEXT));

        page.showAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("app_package"));

        // A start url set by the page is used by the next activity launch instead of the build's
        // START_URL.
        page.setStartUrl("https://www.evridor.de/home");
        EvridorActivity next = EvridorActivityTest.start().get();
        assertEquals("https://www.evridor.de/home", EvridorActivityTest.page(next).getLastLoadedUrl());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(5, new Notification());
        // The id arrives as a string and must be parsed to match notification 5.
        page.cancelNotification("5");
        assertNull(shadowOf(nm).getNotification(5));
    }

    @Test
    public void appSettingsFallBackToDetailsScreen() {
        // With activity checking on, only the details intent registered below resolves, so
        // showAppSettings has to fall back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))
                .addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new android.content.pm.ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settingsApp);

        page.showAppSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void adsAreAskedForAfterLoadAndShownOrHidden() {
        RecordingWebView recording = Shadow.extract(webView);
        // A finished page makes the app ask the page for an ad unit through a javascript: call;
        // the banner size is already set on a phone screen.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, BuildConfig.START_URL);
        assertTrue(recording.loaded.contains("javascript:window.Android.showAdBanner(getSdkAdPhone())"));
        assertArrayEquals(new AdSize[] {AdSize.BANNER}, adView.getAdSizes());

        page.showAdBanner("/1234/evridor_banner");
        assertEquals("/1234/evridor_banner", adView.getAdUnitId());
        assertEquals(View.VISIBLE, adView.getVisibility());

        // An empty ad unit hides the banner.
        page.showAdBanner("");
        assertEquals(View.GONE, adView.getVisibility());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void tabletsGetLeaderboard() {
        assertArrayEquals(new AdSize[] {AdSize.LEADERBOARD}, adView.getAdSizes());
    }

    @Test
    public void shrinkingWebViewHidesAdsUntilTallAgain() {
        View adContainer = activity.findViewById(R.id.adContainer);
        int tall = activity.getResources().getDisplayMetrics().heightPixels;
        // Dropping the bottom from full to half the screen height makes the container invisible,
        // not gone, until full height returns.
        webView.setBottom(tall);
        webView.setBottom(tall / 2);
        assertEquals(View.INVISIBLE, adContainer.getVisibility());
        webView.setBottom(tall);
        assertEquals(View.VISIBLE, adContainer.getVisibility());
    }

    @Test
    public void subscriptionOrderAndListAnswerThePage() {
        // An empty product id loads nothing new, so the last url stays the start url; a real id
        // fails in this environment and is reported through iap_error.
        page.iap_order("");
        assertEquals(BuildConfig.START_URL, lastLoaded());
        page.iap_order("evridor_premium");
        assertTrue(lastLoaded(), lastLoaded().startsWith("javascript:iap_error(\""));

        page.iap_list();
        // With nothing owned the page gets an empty JSON array passed as a quoted string.
        assertEquals("javascript:iap_status(\"[]\")", lastLoaded());
    }

    @Test
    public void paidSubscriptionIsListedWithItsJson() throws Exception {
        String json = "{\"productId\":\"evridor_premium\",\"purchaseToken\":\"t1\"}";
        // Adds a purchase to the owned list held in a static field of BillingClient, clearing it
        // in finally so other tests see none.
        List<Purchase> owned = ReflectionHelpers.getStaticField(BillingClient.class, "ownedPurchases");
        owned.add(new Purchase(json));
        try {
            page.iap_list();
            // The purchase's JSON is wrapped in an array and the whole array quoted as a JSON
            // string literal.
            assertEquals("javascript:iap_status(" + JSONObject.quote("[" + json + "]") + ")", lastLoaded());
        } finally {
            owned.clear();
        }
    }
}
