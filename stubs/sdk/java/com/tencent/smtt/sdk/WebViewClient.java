// Stand-in for com.tencent.smtt.sdk.WebViewClient of Tencent's X5 web view SDK, which no registry serves.
package com.tencent.smtt.sdk;

/**
 * Decides for a {@link WebView} which URLs it loads itself. The default lets it load every URL.
 */
public class WebViewClient {

    /**
     * @return true when the client handled the URL, so the web view must not load it.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
