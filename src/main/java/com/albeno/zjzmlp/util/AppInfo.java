package com.albeno.zjzmlp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.albeno.zjzmlp.app.IDPhotoApp;

import java.util.Locale;

/**
 * What the app knows about its own package and the phone it runs on, read from PackageManager.
 */
public class AppInfo {
    private static volatile AppInfo instance;

    private final Context context;

    private AppInfo() {
        context = IDPhotoApp.instance;
    }

    public static AppInfo getInstance() {
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AppInfo_", "getPackageInfo:" + e.getMessage());
            return null;
        }
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    public long getInstallTime() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.firstInstallTime;
    }

    /**
     * The distribution channel, from the manifest meta-data UMENG_CHANNEL; "" when none is set.
     */
    public String getChannel() {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                Object channel = appInfo.metaData.get("UMENG_CHANNEL");
                if (channel != null) {
                    return String.valueOf(channel);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AppInfo_", "getChannel:" + e.getMessage());
        }
        return "";
    }

    public String getPlatform() {
        return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getAppName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * One line per item, shown on a long press of the version text.
     */
    public String getDebugInfo() {
        return "package:" + getPackageName()
                + "\nversion:" + getVersionName() + "_" + getVersionCode()
                + "\nchannel:" + getChannel()
                + "\nphone_id:" + AppStartup.getPhoneId()
                + "\nplatform:" + getPlatform() + " " + getOsVersion() + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nphone:" + AppStartup.getBrand() + " " + AppStartup.getModel()
                + "\nlanguage:" + getLanguage()
                + "\ninstall_time:" + getInstallTime();
    }
}
