package com.albeno.zjzmlp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.albeno.zjzmlp.app.IDPhotoApp;

public class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True when the phone has an active, connected network.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) IDPhotoApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
