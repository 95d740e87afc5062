// Stand-in for com.tencent.smtt.sdk.WebViewClient of Tencent's X5 web view SDK, which no registry serves.
package com.tencent.smtt.sdk;

/**
 * Receives a {@link WebView}'s page events. The defaults let the web view load every URL itself
 * and ignore the rest.
 */
public class WebViewClient {

    /**
     * @return true when the client handled the URL, so the web view must not load it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
