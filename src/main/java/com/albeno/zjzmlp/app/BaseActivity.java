/*
 * Base for the app's activities: it can make the window full screen, reports pause and resume to
 * Umeng analytics, and remembers the most recently resumed activity through a weak reference, so
 * other code can reach it without keeping it alive.
 */
package com.albeno.zjzmlp.app;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity {

    static WeakReference<BaseActivity> currentActivity = null;

    public static Activity getCurrentActivity() {
        // The reference is set on every resume and never cleared, so this may return a paused
        // activity; it returns null before any resume or once that activity has been collected.
        return currentActivity != null ? currentActivity.get() : null;
    }

    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        currentActivity = new WeakReference<BaseActivity>(this);
    }
}
