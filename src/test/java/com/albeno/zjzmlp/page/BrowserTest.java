/*
 * Drives the web page screen with a shadowed WebView and a fake connectivity state. open passes
 * the URL under the screen's extra key, and inner unwraps the X5WebView to Android's WebView so
 * its shadow can be read. network changes the active network and broadcasts the change, and back
 * sends a full key press. Name order puts the connectivity case first, as the class comment
 * requires.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web page screen. NetworkMonitor registers once per process, on the first test's
 * Application, so the connectivity case runs first.
 */
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserTest {
    /**
     * The page loaded in every test. Its "#2" variant stands for a second page.
     */
    private static final String URL = "https://api.idphoto.example/protocol.html";
    private final Application app = RuntimeEnvironment.getApplication();

    private BrowserActivity open(String url) {
        Intent intent = new Intent(app, BrowserActivity.class).putExtra("BrowserActivity_KEY_URL", url);
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    private static WebView inner(BrowserActivity page) {
        // getView on the wrapper gives the platform WebView, whose shadow records loads, reloads
        // and history.
        return (WebView) ((com.albeno.zjzmlp.webview.X5WebView) page.findViewById(R.id.webView)).getView();
    }

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // Receivers hear of the change only through this broadcast. Idling then runs them on the
        // main thread.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(BrowserActivity page) {
        // Both down and up are sent, as a real press delivers them.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsUrlAndWalksHistoryBack() {
        BrowserActivity page = open(URL);
        ShadowWebView web = shadowOf(inner(page));
        assertEquals(URL, web.getLastLoadedUrl());

        // Two history entries: the first back steps back one entry, and the second finds none left
        // and closes the page.
        web.pushEntryToHistory(URL);
        web.pushEntryToHistory(URL + "#2");
        back(page);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        back(page);
        assertTrue(page.isFinishing());
    }

    @Test
    public void noUrlCloses() {
        // Without a URL the screen finishes during setup.
        assertTrue(open(null).isFinishing());
    }

    @Test
    public void connectivityLossShowsErrorViewAndReconnectReloads() {
        // The connectivity receiver must already be registered on this Application, and only the
        // first test's Application has it.
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        BrowserActivity page = open(URL);
        View error = page.findViewById(R.id.view_net_error);
        View web = page.findViewById(R.id.webView);
        network(false);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Offline, the error view covers the page, which turns INVISIBLE and so keeps its layout
        // space.
        assertEquals(View.INVISIBLE, web.getVisibility());

        network(true);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Coming back online reloads the page once.
        assertEquals(1, shadowOf(inner(page)).getReloadInvocations());

        // A second screen is set up and destroyed. It must stop hearing connectivity changes.
        BrowserActivity closed = Robolectric.buildActivity(BrowserActivity.class, page.getIntent()).setup().destroy().get();
        network(false);
        assertEquals(View.GONE, closed.findViewById(R.id.view_net_error).getVisibility()); // no longer told
        // A screen opened while offline shows the error at once.
        BrowserActivity offline = open(URL);
        assertEquals(View.VISIBLE, offline.findViewById(R.id.view_net_error).getVisibility());
    }

    @Test
    public void nonHttpLinkGoesToSystem() {
        WebView web = inner(open(URL));
        // An http link is loaded in place and reported handled, and nothing is started outside.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, URL + "#2"));
        assertEquals(URL + "#2", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());
        // A non-http scheme is handed to the system as an ACTION_VIEW intent with the same data.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://dl/business"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://dl/business", view.getDataString());
    }
}
