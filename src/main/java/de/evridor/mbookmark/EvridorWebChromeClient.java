/*
 * Passes two web view events on: page load progress drives the progress bar, and file input
 * requests go to the listener, which is EvridorActivity here.
 */
package de.evridor.mbookmark;

import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class EvridorWebChromeClient extends WebChromeClient {
    private final ProgressBar progressBar;
    private final OnFileChooserListener onFileChooserListener;

    public interface OnFileChooserListener {
        void onFileChooser(ValueCallback<Uri[]> filePathCallback);
    }

    public EvridorWebChromeClient(ProgressBar progressBar, OnFileChooserListener onFileChooserListener) {
        // Remote debugging of web contents is enabled process-wide, only in debug builds on KitKat
        // or later, where the method exists.
        if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        this.progressBar = progressBar;
        this.onFileChooserListener = onFileChooserListener;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        this.onFileChooserListener.onFileChooser(filePathCallback);
        // Returning true promises that the listener will answer the callback, with null if nothing
        // is picked.
        return true;
    }
}
