// Stand-in for com.tencent.bugly.crashreport.CrashReport of Tencent's Bugly crash reporting SDK.
package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Bugly's set-up call. Bugly posts crash reports to its maker's servers, which nothing here may
 * reach, so this stand-in sends nothing.
 */
public class CrashReport {

    /**
     * Empty; Bugly would start crash capture here.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
