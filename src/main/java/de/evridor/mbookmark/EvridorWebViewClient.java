/*
 * Drives page loading for the app's web view. Each page start rewrites the user agent with a
 * URL-encoded JSON device description and shows a progress bar. Each page finish hides the bar and
 * calls into the page's JavaScript for an ad unit and the start URL. Link clicks split three ways:
 * hosts outside the configured list go to other apps, pdf, png and csv links go to the
 * DownloadManager with the site's cookies, and the rest load in place. The receiver, registered by
 * its owner, opens the last enqueued download when it completes, and load errors show a built-in
 * page and remember the failing URL until onConnectionRestored clears it.
 */
package de.evridor.mbookmark;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EvridorWebViewClient extends WebViewClient {

    /**
     * JavaScript expressions spliced into the showAdBanner call in onPageFinished; the page
     * evaluates them and passes the result back through the JavaScript interface.
     */
    private static final String GET_SDK_AD_PHONE = "getSdkAdPhone()";
    private static final String GET_SDK_AD_TABLET = "getSdkAdTablet()";
    private EvridorActivity activity;
    private ProgressBar progressBar;
    private TextView tvError;
    /**
     * Null until a load fails; set by onReceivedError and reset by onConnectionRestored.
     */
    private String lastUrlBeforeConnectionLoss;
    private final NotificationManagerCompat notificationManagerCompat;
    private final DownloadManager dm;
    /**
     * Holds only the id of the latest enqueued download; the receiver filters its query by this
     * id.
     */
    private long downloadId;
    private final ConnectivityManager cm;
    private final SharedPreferences prefs;
    private final String originalUserAgent;

    EvridorWebViewClient(ProgressBar progressBar, EvridorActivity activity, TextView tv, String originalUserAgent) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.tvError = tv;
        this.originalUserAgent = originalUserAgent;
        dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        notificationManagerCompat = NotificationManagerCompat.from(activity.getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    //the receiver that handles finished downloads
    BroadcastReceiver getReceiver() {
        return receiver;
    }

    /**
     * Looks up the download by downloadId. On success it turns the local file name into a uri
     * string and opens it; on failure it toasts the source uri; any other status does nothing. The
     * cursor is closed whether or not it had a row.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            String uriString;
                            //below API 23 the local file name is turned into a file uri
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // E.g. /storage/x.pdf becomes file:/storage/x.pdf, which Uri.parse
                                // in startViewIntentAfterDownload accepts directly.
                                uriString = new File(filePath).toURI().toString();
                            } else {
                                // The raw path is kept because startViewIntentAfterDownload builds
                                // a FileProvider uri from it on these versions.
                                uriString = filePath;
                            }
                            String type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                            startViewIntentAfterDownload(uriString, type);
                        } else if (DownloadManager.STATUS_FAILED == status) {
                            Toast.makeText(activity.getApplicationContext(), context.getString(R.string.download_failed, c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))), Toast.LENGTH_LONG).show();
                        }
                    }
                    c.close();
                }
            }
        }
    };

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        //append the device configuration to the user agent
        appendDeviceConfigToUserAgent(view);

        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        return super.shouldInterceptRequest(view, request);

    }

    /**
     * Opens the downloaded file with a viewer chosen by its media type; if no app handles that
     * type, a toast names it instead.
     */
    private void startViewIntentAfterDownload(String uriString, String type) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Only used in the API 23 branch, where uriString is a plain path, so the File points at
        // the download.
        File file = new File(uriString);
        Uri uri = Uri.parse(uriString);

        //from API 23 on, the file is shared through the FileProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The authority is the package name plus ".fileprovider"; the read grant lets the
            // viewer app open a file it cannot otherwise reach.
            uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        i.setDataAndType(uri, type);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.unknown_filetype, type), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Non-hierarchical uris such as mailto:, and uris without a host, always count as external.
        if (isExternalUrl(uri)) {
            // A missing handler app is only logged; returning true still keeps the web view from
            // loading the link itself.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.e(getClass().getSimpleName(), "No app opens " + url, e);
            }
            return true;
        } else if (isDownloadableFile(url)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String filename = uri.getLastPathSegment();
                CookieManager cookieManager = CookieManager.getInstance();
                String cookies = cookieManager.getCookie(uri.getScheme() + "://" + uri.getHost());
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.addRequestHeader("Cookie", cookies);
                request.allowScanningByMediaScanner();
                //from API 23 on, the file is stored in the app's external downloads directory
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Below API 23 no destination is set, so DownloadManager picks its own
                    // location.
                    request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, filename);
                }
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadId = dm.enqueue(request);
            }
            return true;
        }
        // Allowed hosts with other extensions load inside the web view.
        return false;
    }

    /**
     * Builds JSON with an empty deviceId, manufacturer and model, OS version, stored push token
     * (empty if none), version code and the notification setting. It then sets the user agent to
     * the one captured at construction plus ";deviceConfig=" and the UTF-8 URL-encoded JSON.
     * Starting from originalUserAgent each time keeps the suffix from piling up across page loads.
     */
    private void appendDeviceConfigToUserAgent(WebView view) {
        boolean pushAllowed = notificationManagerCompat.areNotificationsEnabled();
        String pushToken = prefs.getString(EvridorActivity.PROPERTY_REG_ID, "");
        JSONObject deviceConfig = new JSONObject();
        try {
            deviceConfig.put("deviceId", "");
            deviceConfig.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
            deviceConfig.put("os", "Android");
            deviceConfig.put("osVersion", Build.VERSION.RELEASE);
            deviceConfig.put("pushToken", pushToken);
            deviceConfig.put("appVersion", BuildConfig.VERSION_CODE);
            deviceConfig.put("pushAllowed", pushAllowed);
            view.getSettings().setUserAgentString(originalUserAgent + ";deviceConfig=" + URLEncoder.encode(deviceConfig.toString(), "UTF-8"));
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), "Error setting user agent string", e);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The error text stays visible until onConnectionRestored hides it.
        tvError.setVisibility(View.VISIBLE);
        String data = loadErrorPage();
        lastUrlBeforeConnectionLoss = failingUrl;
        // The asset base URL lets the page's relative trebuchet.ttf resolve from the app's assets.
        view.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", "");
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(getClass().getSimpleName(), "SSL Error: " + error);
        //every error cancels the request, a host name mismatch on API 10 too
        handler.cancel();
    }

    /**
     * Returns fixed HTML: one centred white word on a dark red background, set in the bundled
     * font.
     */
    private static String loadErrorPage() {
        return "<html><head><style type=\"text/css\"> " +
                "@font-face {font-family: trebuchet; src: url(\"trebuchet.ttf\")} " +
                "body {background-color:#8C1400;} " +
                "#text{ font-family: \"trebuchet\"; font-size: 3.0em; font-weight: bold; text-align: center; margin-top: 200; color: white;} " +
                "</style> " +
                "</head><body><p id=\"text\">evridor</p></body></html>";
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressBar.setVisibility(View.GONE);

        //when connected, ask the page for the ad unit matching the screen size
        if (cm != null) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // E.g. on a tablet this runs showAdBanner(getSdkAdTablet()), so the page's result
                // comes back as the ad unit id.
                view.loadUrl("javascript:window.Android.showAdBanner(" + (EvridorActivity.isLargeEnoughForTabletAds(activity) ? GET_SDK_AD_TABLET : GET_SDK_AD_PHONE) + ")");
            }
        }
        // Runs regardless of connectivity; the page's startUrl() result reaches setStartUrl, which
        // stores it.
        view.loadUrl("javascript:Android.setStartUrl(startUrl())");
    }

    /**
     * Internal only when the uri is hierarchical, has a host and that host matches an entry of
     * BuildConfig.VALID_URLS; every other case, including an empty list, counts as external.
     */
    static boolean isExternalUrl(Uri uri) {
        if (uri.isHierarchical() && uri.getHost() != null) {
            String host = uri.getHost();
            for (String evridorUrl : BuildConfig.VALID_URLS) {
                if (isHostOrSubdomainOf(host, evridorUrl)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A domain with a leading dot matches by suffix alone; otherwise the host must equal it or end
     * with a dot plus it. E.g. example.com matches a.example.com but not badexample.com.
     */
    private static boolean isHostOrSubdomainOf(String host, String domain) {
        if (domain.startsWith(".")) {
            return host.endsWith(domain);
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * The extension comes from MimeTypeMap and is compared ignoring case; a URL with no
     * extractable extension gives an empty string and is not a download.
     */
    private boolean isDownloadableFile(String url) {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);
        return "pdf".equalsIgnoreCase(fileExtension) || "png".equalsIgnoreCase(fileExtension) || "csv".equalsIgnoreCase(fileExtension);
    }

    /**
     * Lets the owner reload the page that failed once the network is back.
     */
    String getLastUrlBeforeConnectionLoss() {
        return lastUrlBeforeConnectionLoss;
    }

    void onConnectionRestored() {
        lastUrlBeforeConnectionLoss = null;
        tvError.setVisibility(View.GONE);
    }
}
