package app.ui;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// WebViewClient that lets the first page load, then blocks every further
// main-frame navigation.
public final class PageLoadClient extends WebViewClient {
    public boolean pageLoaded;

    @Override
    public void onPageFinished(WebView view, String url) {
        pageLoaded = true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the load. Subframe loads, and anything before the first finished
        // page, are allowed.
        return pageLoaded && request.isForMainFrame();
    }
}
