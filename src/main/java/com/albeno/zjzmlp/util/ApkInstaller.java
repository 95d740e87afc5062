package com.albeno.zjzmlp.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.albeno.zjzmlp.app.IDPhotoApp;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer.
 */
public class ApkInstaller {

    private ApkInstaller() {
    }

    public static void install(String apkPath) {
        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            Logger.error("ApkInstaller_", "apk not found:" + apkPath);
            return;
        }
        Context context = IDPhotoApp.instance;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        Logger.info("ApkInstaller_", "install " + uri);
        context.startActivity(intent);
    }
}
