/*
 * Shows a web page in an X5WebView from a URL passed by intent, and swaps in an error view while
 * the network is down. It registers with NetworkMonitor once the web view is set up and
 * unregisters in onDestroy. On reconnect it shows the web view again and reloads it. Back presses
 * walk back through the web history before closing the page.
 */
package com.albeno.zjzmlp.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.network.NetworkListener;
import com.albeno.zjzmlp.network.NetworkMonitor;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.ui.NetWorkView;
import com.albeno.zjzmlp.webview.X5WebView;

public class BrowserActivity extends BaseActivity implements NetworkListener {
    private String url;
    private X5WebView webView;
    NetWorkView networkView;

    private void initWebView() {
        webView = findViewById(R.id.webView);
        webView.requestFocusFromTouch();
        webView.loadUrl(url);
        networkView = findViewById(R.id.view_net_error);
        // The URL is loaded even when offline; the web view is then hidden behind the error view
        // until a reconnect reloads it.
        if (!NetworkMonitor.isNetworkAvailable()) {
            networkView.show();
            webView.setVisibility(View.INVISIBLE);
        }
        NetworkMonitor.getInstance().addListener(this);
    }

    private void readUrlFromIntent() {
        // The URL must come under this key; an empty or missing one closes the page before the web
        // view is set up.
        url = getIntent().getStringExtra("BrowserActivity_KEY_URL");
        if (TextUtils.isEmpty(url)) {
            Logger.e("BrowserActivity_", "URL is Empty!");
            finish();
        }
    }

    @Override
    public void onNetworkConnected() {
        Log.i("BrowserActivity_", "net work connected!");
        if (networkView != null) {
            networkView.hide();
            webView.setVisibility(View.VISIBLE);
            // Reloading replaces whatever failed to load while the connection was down.
            webView.reload();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        Log.i("BrowserActivity_", "net work disConnected!");
        if (networkView != null) {
            networkView.show();
            webView.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        readUrlFromIntent();
        // finish() does not end onCreate, so this return keeps an empty URL from reaching the web
        // view setup.
        if (TextUtils.isEmpty(url))
            return;
        initWebView();
    }

    @Override
    protected void onDestroy() {
        NetworkMonitor.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous web page while there is one; otherwise the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
