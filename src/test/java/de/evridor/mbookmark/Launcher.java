package de.evridor.mbookmark;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android's launcher does, under Robolectric, and prints what it loaded. Not a
 * test: run it with {@code mvn -q test -Dtest=Launcher [-Dlink=URL]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        EvridorActivity activity = Robolectric.buildActivity(EvridorActivity.class, intent)
                .create().start().resume().get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("loaded: " + webView.getLastLoadedUrl());
        System.out.println("headers: " + webView.getLastAdditionalHttpHeaders());
    }
}
