/*
 * Hosts the app's single web view. onCreate builds the layout, an ad banner sized by screen width,
 * the JavaScript bridge, the web and chrome clients, the billing manager and two broadcast
 * receivers, and onDestroy releases the receivers, the ad and the billing manager again. onResume
 * chooses what to show: a URL carried by the current intent, else a resume hook in the page
 * already loaded, else the URL saved across recreation, else the stored or built-in start URL. The
 * intent is a one-shot job: onNewIntent stores it and onResume clears it after loading. Purchase
 * results reach the page as injected JavaScript calls on the UI thread, and a restored connection
 * reloads the page lost during the outage.
 */
package de.evridor.mbookmark;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import de.evridor.mbookmark.billing.EvridorBillingManager;

import org.json.JSONObject;

import java.net.URI;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the chrome client's file chooser and as the connectivity receiver's listener, so both
 * callbacks end up in this activity.
 */
public class EvridorActivity extends Activity implements EvridorWebChromeClient.OnFileChooserListener, EvridorConnectivityReceiver.ConnectionSuccessfulListener {

    public static final String TAG = "EvridorActivity";
    /**
     * Key under which FcmListenerService stores the messaging token in the default preferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Preference key whose value, when set, replaces the built-in start URL and is also the base
     * for resolving relativeUrl extras.
     */
    public static final String PROPERTY_START_URL = "start_url";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_RELATIVE_URL = "relativeUrl";
    /**
     * Bundle key for the page URL saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String LAST_URL = "last_url";

    /**
     * Name under which the bridge object is exposed to page scripts.
     */
    private static final String JS_INTERFACE = "Android";

    /**
     * Matches CHAT_ID in FcmListenerService; cancelNotification parses it to the int 2.
     */
    private static final String MESSAGE_ID_CHAT = "2";

    private static final int REQUEST_CODE_CHOOSE_FILE = 1;

    private PublisherAdView adView;
    private EvridorWebView webView;
    private EvridorWebViewClient evridorWebViewClient;
    private EvridorConnectivityReceiver connectivityReceiver;
    private SharedPreferences prefs;

    /**
     * Set only on recreation; onResume uses it only when the web view has no URL of its own.
     */
    private String lastUrl;

    /**
     * Pending web view callback, stored only once the chooser has started and cleared after it is
     * answered.
     */
    private ValueCallback<Uri[]> filePathCallback;

    private EvridorBillingManager evridorBillingManager;



    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.main);

        ProgressBar progressBar = findViewById(R.id.progress);

        webView = findViewById(R.id.webview);
        TextView tvError = findViewById(R.id.tv_error);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //to invert transparent background
            webView.setBackgroundColor(Color.argb(1, 255, 255, 255));

            // Below Jelly Bean the progress bar is forced to full width and 2 pixels high.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
            progressBar.setLayoutParams(params);
        } else {
            webView.setBackgroundColor(Color.WHITE);
        }

        final FrameLayout adContainer = findViewById(R.id.adContainer);
        adView = new PublisherAdView(adContainer.getContext());
        // Picks the leaderboard format when the screen is at least as wide in dp as that ad; see
        // isLargeEnoughForTabletAds.
        adView.setAdSizes(isLargeEnoughForTabletAds(getApplicationContext()) ? AdSize.LEADERBOARD : AdSize.BANNER);
        adContainer.addView(adView);
        webView.setAdView(adContainer);

        // A saved state means the activity is being recreated, so the intent is dropped; otherwise
        // onResume would load its URL again instead of the page that was open.
        if (savedInstanceState != null) {
            lastUrl = savedInstanceState.getString(LAST_URL);
            this.setIntent(null);
        }

        final PushService pushService = PushServiceProvider.getInstance();
        // For GooglePushService this checks Play services and may show an error dialog.
        pushService.initFromActivity(this);

        connectivityReceiver = new EvridorConnectivityReceiver();
        connectivityReceiver.addListener(this);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));



        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Both callbacks only forward to the page; purchases and errors start here from
        // initiatePurchaseFlow and initiatePurchaseTokensRequest.
        evridorBillingManager = new EvridorBillingManager(this, new EvridorBillingManager.BillingUpdatesListener() {
            @Override
            public void onPurchasesUpdated(List<Purchase> purchases) {
                sendPurchaseInfoToJs(purchases);
            }

            @Override
            public void onError(String message) {
                Log.w(TAG, "IAP Error: "+message);
                sendPurchaseErrorToJs(message);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.addJavascriptInterface(new EvridorWebViewJavaScriptInterface(this, adView), JS_INTERFACE);
        // The client receives the default user agent string before any page loads.
        evridorWebViewClient = new EvridorWebViewClient(progressBar, this, tvError, webView.getSettings().getUserAgentString());
        webView.setWebViewClient(evridorWebViewClient);
        // Download completion broadcasts go to the web view client's receiver, which onDestroy
        // unregisters.
        this.registerReceiver(evridorWebViewClient.getReceiver(),
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        webView.setWebChromeClient(new EvridorWebChromeClient(progressBar, this));

        // setAcceptThirdPartyCookies exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptThirdPartyCookies(webView, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the following onResume load its URL, which is how a tapped
        // notification reaches an activity that is already running.
        this.setIntent(intent);
    }

    /**
     * The launcher intent carries ACTION_MAIN and loads nothing here; notification intents use a
     * timestamp as action and therefore count.
     */
    private static boolean intentHasUrlToLoad(Intent i) {
        return null != i && !Intent.ACTION_MAIN.equals(i.getAction());
    }

    /**
     * VIEW intents load their data URI; any other intent is read for url or relativeUrl extras.
     * URLs the web view client treats as external are only logged.
     */
    private void loadUrlFromIntent(final Intent intent) {
        Log.d(TAG, "process intent");

        String action = intent.getAction();
        Uri intentUrl = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && intentUrl != null) {
            if (!EvridorWebViewClient.isExternalUrl(intentUrl)) {
                webView.loadUrl(intentUrl.toString(), getAdditionalHeaders());
            } else {
                Log.w(TAG, "Tried to load external url through intent: "+intentUrl);
            }
        } else {
            if (intent.getExtras() != null) {
                String url = intent.getExtras().getString(EXTRA_URL);
                String relativeUrl = intent.getExtras().getString(EXTRA_RELATIVE_URL);
                // An absolute url extra wins; relativeUrl is used only when url is empty. For a
                // start URL ending in /info/language, relativeUrl chat resolves to /info/chat,
                // while /chat resolves to the host root.
                if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(relativeUrl)) {
                    url = URI.create(prefs.getString(PROPERTY_START_URL, BuildConfig.START_URL)).resolve(relativeUrl).toString();
                }
                if (!TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    if (!EvridorWebViewClient.isExternalUrl(uri)) {
                        webView.loadUrl(url, getAdditionalHeaders());
                    } else {
                        Log.w(TAG, "Tried to load external url through intent: "+url);
                    }
                }
            }
        }
    }

    /**
     * if screen is large enough ads are displayed in tablet format
     */
    public static boolean isLargeEnoughForTabletAds(final Context context) {
        // Width in dp is pixels divided by density: 1536 px at density 2.0 gives 768 dp, at least
        // the 728 dp leaderboard width, so true; 1080 px at 3.0 gives 360 dp, so false.
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        final float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return dpWidth >= AdSize.LEADERBOARD.getWidth();
    }

    /**
     * Builds a new map on each call holding one header named by BuildConfig.USER_AGENT with value
     * android- plus the version code, such as android-55; it goes with every app-initiated page
     * load but not with javascript: calls.
     */
    public HashMap<String, String> getAdditionalHeaders() {
        HashMap<String, String> additionalHeaders = new HashMap<String, String>();
        additionalHeaders.put(BuildConfig.USER_AGENT, "android-" + BuildConfig.VERSION_CODE);
        return additionalHeaders;
    }

    public void initiatePurchaseFlow(String skuId) {
        Log.d(TAG, "Purchase flow initiated for SkuID: "+skuId);
        // Always asks for a subscription, never a one-time product.
        evridorBillingManager.initiatePurchaseFlow(this,skuId, BillingClient.SkuType.SUBS);
    }

    public void initiatePurchaseTokensRequest() {
        // Results arrive asynchronously through onPurchasesUpdated and go on to the page via
        // sendPurchaseInfoToJs.
        evridorBillingManager.queryPurchases();
    }

    /**
     * Web view calls must run on the UI thread, so the work is posted there whatever thread the
     * billing callback uses.
     */
    private void sendPurchaseInfoToJs(final List<Purchase> purchases) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView!=null) {
                    StringBuilder jsonArray = new StringBuilder();
                    jsonArray.append("[");
                    // Joins each purchase's raw JSON with commas: two purchases give [{...},{...}]
                    // and an empty list gives [].
                    for(int i=0; i< purchases.size();i++) {
                        Purchase purchase = purchases.get(i);
                        if(i > 0) {
                            jsonArray.append(",");
                        }
                        jsonArray.append(purchase.getOriginalJson());
                    }
                    jsonArray.append("]");
                    Log.d(TAG, "Token JSON Array built, purchases: "+purchases.size());

                    // The array text is quoted as a JavaScript string literal, so iap_status
                    // receives a string that the page has to parse itself.
                    webView.loadUrl("javascript:iap_status(" + JSONObject.quote(jsonArray.toString()) + ")");
                }
            }
        });
    }

    private void sendPurchaseErrorToJs(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView!=null) {
                    // Quoting escapes quotes and backslashes so the message cannot end the string
                    // literal early.
                    webView.loadUrl("javascript:iap_error(" + JSONObject.quote(message) + ")");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming to the foreground removes any shown chat notification.
        PushServiceProvider.getInstance().cancelNotification(this, MESSAGE_ID_CHAT);

        final Intent i = this.getIntent();
        if (intentHasUrlToLoad(i)) {
            loadUrlFromIntent(i);
            // Clearing the intent keeps later resumes from loading the same URL again.
            setIntent(null);
        } else if (!TextUtils.isEmpty(webView.getUrl())) {
            // A page is already loaded, so only its appResume() hook runs and its state is kept
            // instead of reloading.
            webView.loadUrl("javascript:appResume()");
        } else if (!TextUtils.isEmpty(lastUrl)) {
            webView.loadUrl(lastUrl, getAdditionalHeaders());
        } else {
            String startUrl = prefs.getString(PROPERTY_START_URL, BuildConfig.START_URL);
            webView.loadUrl(startUrl, getAdditionalHeaders());
        }

        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // Holds whatever URL is current, possibly null, and is read back in onCreate as
            // lastUrl.
            outState.putString(LAST_URL, webView.getUrl());
        }
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }

        if (evridorWebViewClient != null) {
            this.unregisterReceiver(evridorWebViewClient.getReceiver());
        }


        // The listener is removed before unregistering so no late callback reaches a destroyed
        // activity.
        connectivityReceiver.removeListener(this);
        unregisterReceiver(connectivityReceiver);

        if(evridorBillingManager!=null) {
            evridorBillingManager.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history first; only without history does the default handling run,
        // which finishes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onFileChooser(ValueCallback<Uri[]> filePathCallback) {
        // Any MIME type is accepted, limited to content that can be opened as a stream.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(i, ""), REQUEST_CODE_CHOOSE_FILE);
            // Stored only after the chooser starts; if none can be found the callback is answered
            // with null at once, so the web view is not left waiting.
            this.filePathCallback = filePathCallback;
        } catch (ActivityNotFoundException ex) {
            filePathCallback.onReceiveValue(null);
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_CHOOSE_FILE:
                if(filePathCallback != null) {
                    // OK yields a one-element array with the picked URI; any other result answers
                    // null, which the web view treats as cancelled.
                    if (resultCode == Activity.RESULT_OK) {
                        final Uri uri = data.getData();
                        filePathCallback.onReceiveValue(new Uri[]{uri});
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                    // Cleared so a later result cannot answer the same callback twice.
                    filePathCallback = null;
                }
                break;
        }
    }

    @Override
    public void onConnected() {
        if (evridorWebViewClient != null) {
            // Null means no page was lost, so nothing is reloaded; otherwise the client is told
            // first and then the lost URL is loaded with the extra headers.
            String urlToLoad = evridorWebViewClient.getLastUrlBeforeConnectionLoss();
            if (urlToLoad != null) {
                evridorWebViewClient.onConnectionRestored();
                webView.loadUrl(urlToLoad, getAdditionalHeaders());
            }
        }
    }
}
