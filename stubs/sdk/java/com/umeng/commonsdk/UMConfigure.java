// Stand-in for com.umeng.commonsdk.UMConfigure of Umeng's analytics SDK, which no registry serves.
package com.umeng.commonsdk;

import android.content.Context;

/**
 * Umeng's set-up call. Umeng sends usage reports to its maker's servers, which nothing here may
 * reach, so this stand-in sends nothing.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType,
                            String pushSecret) {
    }
}
