// Stand-in for com.tencent.smtt.sdk.WebSettings of Tencent's X5 web view SDK, which no registry serves.
package com.tencent.smtt.sdk;

/**
 * The settings of a {@link WebView}, handed to the android.webkit.WebSettings of the system web
 * view that does the loading.
 */
public class WebSettings {

    public enum LayoutAlgorithm {
        NORMAL, SINGLE_COLUMN, NARROW_COLUMNS
    }

    public enum PluginState {
        ON, ON_DEMAND, OFF
    }

    private final android.webkit.WebSettings settings;

    WebSettings(android.webkit.WebSettings settings) {
        this.settings = settings;
    }

    public void setJavaScriptEnabled(boolean flag) {
        settings.setJavaScriptEnabled(flag);
    }

    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        settings.setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
        settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.valueOf(algorithm.name()));
    }

    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    public void setBuiltInZoomControls(boolean enabled) {
        settings.setBuiltInZoomControls(enabled);
    }

    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    public void setSupportMultipleWindows(boolean support) {
        settings.setSupportMultipleWindows(support);
    }

    /**
     * The system web view has had no application cache since API 33: nothing to hand it to.
     */
    public void setAppCacheEnabled(boolean flag) {
    }

    /**
     * The system web view has had no application cache since API 33: nothing to hand it to.
     */
    public void setAppCacheMaxSize(long appCacheMaxSize) {
    }

    public void setDomStorageEnabled(boolean flag) {
        settings.setDomStorageEnabled(flag);
    }

    public void setGeolocationEnabled(boolean flag) {
        settings.setGeolocationEnabled(flag);
    }

    /**
     * The system web view has had no plugins since API 18: nothing to hand it to.
     */
    public void setPluginState(PluginState state) {
    }

    /**
     * @param mode one of android.webkit.WebSettings' LOAD_ modes, which X5 shares.
     */
    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }
}
