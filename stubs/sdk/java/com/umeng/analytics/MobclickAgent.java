// Stand-in for com.umeng.analytics.MobclickAgent of Umeng's analytics SDK, which no registry serves.
package com.umeng.analytics;

import android.content.Context;

/**
 * Umeng's page statistics. They would go to Umeng's servers, which nothing here may reach, so
 * this stand-in sends nothing.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
