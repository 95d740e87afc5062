/*
 * WebView subclass that handles link clicks with its own client and configures JavaScript,
 * storage, zoom and caching. Only the two-argument constructor, used when inflating from layout
 * attributes, installs the client, applies the settings and makes the inner view clickable. The
 * one-argument constructor leaves all of these at their defaults.
 */
package com.albeno.zjzmlp.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.Logger;

/**
 * 自定义X5 webview
 */

public class X5WebView extends WebView {

    /**
     * Returning true tells the WebView the click was handled here. Each URL is loaded in this
     * view. A URL not starting with "http" is also sent as a browsable ACTION_VIEW intent, so an
     * installed app can open it.
     */
    private WebViewClient urlOverrideClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            if (!url.startsWith("http")) {
                Logger.debug("shouldOverrideUrlLoading", "处理自定义scheme");
                try {
                    Uri uri = Uri.parse(url);
                    Intent intentAction = new Intent(Intent.ACTION_VIEW, uri);
                    intentAction.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Clearing the component and the selector keeps the intent implicit, so it
                    // resolves by its URI and the browsable category alone.
                    intentAction.setComponent(null);
                    intentAction.setSelector(null);
                    // NEW_TASK is needed because the intent is started from the application
                    // object, not from an activity.
                    intentAction.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    IDPhotoApp.instance.startActivity(intentAction);
                } catch (Exception e) {
                    Logger.error("shouldOverrideUrlLoading", e.getMessage());
                }
            }
            return true;
        }
    };

    public X5WebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public X5WebView(Context context, AttributeSet attr) {
        super(context, attr);
        setWebViewClient(urlOverrideClient);
        initSettings();
        // 支持获取手势焦点
        getView().setClickable(true);
    }

    private void initSettings() {
        WebSettings webSetting = this.getSettings();

        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        webSetting.setGeolocationEnabled(true);
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setCacheMode(2);
    }


    /**
     * Only delegates to the base class, so drawing behaves exactly as in WebView.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        return super.drawChild(canvas, child, drawingTime);
    }
}
