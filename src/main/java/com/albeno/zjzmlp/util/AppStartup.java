package com.albeno.zjzmlp.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.db.KeyValueStore;

import java.util.UUID;

/**
 * Phone facts and the work done once the first screen has been chosen.
 */
public class AppStartup {
    private static final String TAG = "AppStartup_";
    private static final String KEY_PHONE_ID = "KEY_PHONE_ID";

    private AppStartup() {
    }

    /**
     * Called by SplashActivity after it has opened the next page. Runs off the main thread: logs
     * what the app runs on, whose phone_id line makes sure the phone id exists before the first
     * request needs it.
     */
    public static void runStartupTasks() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, AppInfo.getInstance().getDebugInfo());
            }
        });
    }

    /**
     * A random id made on the first call and kept in KeyValueStore, so it stays the same across
     * restarts of this install.
     */
    public static synchronized String getPhoneId() {
        String phoneId = KeyValueStore.getInstance().getString(KEY_PHONE_ID);
        if (TextUtils.isEmpty(phoneId)) {
            phoneId = UUID.randomUUID().toString();
            KeyValueStore.getInstance().putString(KEY_PHONE_ID, phoneId);
        }
        return phoneId;
    }

    /**
     * The IMEI, or "" when the phone does not give it (no permission, no telephony, Android 10+).
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei() {
        String imei = null;
        try {
            TelephonyManager manager = (TelephonyManager) IDPhotoApp.instance.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    imei = manager.getImei();
                } else {
                    imei = manager.getDeviceId();
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "getImei:" + e.getMessage());
        }
        return imei == null ? "" : imei;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * dp to pixels on this screen, rounded.
     */
    public static int dp(float dp) {
        float density = IDPhotoApp.instance.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int getScreenHeight() {
        return IDPhotoApp.instance.getResources().getDisplayMetrics().heightPixels;
    }
}
