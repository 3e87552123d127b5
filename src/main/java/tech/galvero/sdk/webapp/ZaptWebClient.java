/*
 * Tracks whether the current page load reported an error, and only after an error-free load does
 * it run the view's injected script and then its page-finished callback.
 */
package tech.galvero.sdk.webapp;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZaptWebClient extends WebViewClient {
    /**
     * Cleared at each page start, so an error in one load does not block the next.
     */
    Boolean mLastLoadFailed = false;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mLastLoadFailed = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (!mLastLoadFailed) {
            // The cast requires this client to be installed on a ZaptWebView, as ZaptWebView.init
            // does.
            ZaptWebView webView = ((ZaptWebView) view);

            webView.callInjectedJS();

            webView.callCallbackOnPageFinished(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Called for a failing request, which may be a subresource as well as the main page, and
        // either one suppresses the finish steps.
        mLastLoadFailed = true;
    }
}
