/*
 * Bridge object whose annotated methods the page's JavaScript calls by name. Such calls arrive off
 * the UI thread, so the ad view is touched only through runOnUiThread. showAdBanner receives the
 * ad unit id the page computes when EvridorWebViewClient.onPageFinished asks for it. setStartUrl
 * keeps the page's start URL in default shared preferences, while purchase and notification calls
 * go on to the activity and the push service.
 */
package de.evridor.mbookmark;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class EvridorWebViewJavaScriptInterface {
    private final PublisherAdView adView;
    private final EvridorActivity context;
    private final SharedPreferences prefs;

    EvridorWebViewJavaScriptInterface(EvridorActivity context, @Nullable PublisherAdView adView) {
        this.adView = adView;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @JavascriptInterface
    public void shareText(String text) {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface shareText: " + text);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        // Wraps the send intent in a chooser with an empty title, so the user picks the target app
        // each time.
        this.context.startActivity(Intent.createChooser(sendIntent, ""));
    }

    @JavascriptInterface
    public void cancelNotification(String id) {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface cancelNotification: " + id);
        PushService pushService = PushServiceProvider.getInstance();
        pushService.cancelNotification(context, id);
    }

    @JavascriptInterface
    public void showAdBanner(final String jsResult) {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface showAdBanner: " + jsResult);
        // A null or empty result hides the banner; any other value is used as the ad unit id.
        if (TextUtils.isEmpty(jsResult)) {
            // ad should not be shown
            setAdViewVisibility(false, jsResult);
        } else {
            // ad should be shown
            setAdViewVisibility(true, jsResult);
        }
    }

    @JavascriptInterface
    public void showAppSettings() {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface showAppSettings");
        Intent intent;
        // Tries the notification settings screen with package and uid extras; if no activity
        // handles it, the app details screen opens instead.
        try {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", this.context.getApplicationInfo().uid);
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + this.context.getPackageName()));
            this.context.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void setStartUrl(String startUrl) {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface setStartUrl: " + startUrl);
        // Writes only a non-empty value that differs from the stored one, so the call after every
        // page finish seldom touches preferences.
        if (!TextUtils.isEmpty(startUrl) && !prefs.getString(EvridorActivity.PROPERTY_START_URL, "").equals(startUrl)) {
            prefs.edit().putString(EvridorActivity.PROPERTY_START_URL, startUrl).apply();
        }
    }

    @JavascriptInterface
    public void iap_order(String skuId) {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface iap_order: " + skuId);
        if (!TextUtils.isEmpty(skuId)) {
            this.context.initiatePurchaseFlow(skuId);
        }
    }

    @JavascriptInterface
    public void iap_list() {
        Log.d("evridor-android", "EvridorWebViewJavaScriptInterface iap_list");
        this.context.initiatePurchaseTokensRequest();
    }

    /**
     * The ad unit id is set only while the view has none, so a later, different id from the page
     * is ignored; each visible call loads a fresh ad.
     */
    private void setAdViewVisibility(final boolean isVisible, final String adUnitId) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The constructor allows a null adView, and then every banner call does nothing.
                if (adView != null) {
                    if (isVisible) {
                        if (TextUtils.isEmpty(adView.getAdUnitId())) {
                            adView.setAdUnitId(adUnitId);
                        }
                        adView.loadAd(new PublisherAdRequest.Builder().build());
                        adView.setVisibility(View.VISIBLE);
                    } else {
                        adView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
