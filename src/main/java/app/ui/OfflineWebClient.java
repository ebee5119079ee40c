/*
 * Keeps every link inside the WebView by loading it there and returning true, and replaces any
 * failed page with built-in HTML saying an Internet connection is needed to load the playlist and
 * play the radio.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OfflineWebClient extends WebViewClient {

    public OfflineWebClient(Context context) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Ignores errorCode and description, so every load error shows the same inline offline
        // message in place of the failed page.
        view.loadData("<h2>FAQ - No Internet Connection</h2><b></br>After launching the app why no playlist is loaded?</b></br>Active Internet connection is needed to load the radio playlist and play the radio.Please check the internet settings.", "text/html", null);
    }

}
