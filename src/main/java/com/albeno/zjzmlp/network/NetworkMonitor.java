package com.albeno.zjzmlp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.NetworkUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches connectivity for the whole process. Created in IDPhotoApp, it listens to the system's
 * connectivity broadcasts and tells its listeners whenever the connected state flips.
 */
public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor_";

    private static volatile NetworkMonitor instance;

    /**
     * Held weakly, like OrderManager's listeners, so a closed page is not kept alive.
     */
    private final List<WeakReference<NetworkListener>> listeners = new ArrayList<>();

    private boolean connected;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    private NetworkMonitor() {
        connected = isNetworkAvailable();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IDPhotoApp.instance.registerReceiver(receiver, filter);
        Logger.info(TAG, "started, connected=" + connected);
    }

    public static NetworkMonitor getInstance() {
        if (instance == null) {
            synchronized (NetworkMonitor.class) {
                if (instance == null) {
                    instance = new NetworkMonitor();
                }
            }
        }
        return instance;
    }

    public static boolean isNetworkAvailable() {
        return NetworkUtil.isNetworkAvailable();
    }

    public void addListener(NetworkListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(NetworkListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
            }
        }
    }

    private void onConnectivityChanged() {
        boolean nowConnected = isNetworkAvailable();
        Logger.info(TAG, "connectivity changed, connected=" + nowConnected);
        if (nowConnected == connected) {
            return;
        }
        connected = nowConnected;
        // Broadcasts arrive on the main thread, so the listeners are told there.
        for (WeakReference<NetworkListener> reference : listeners) {
            NetworkListener listener = reference.get();
            if (listener == null) {
                continue;
            }
            if (connected) {
                listener.onNetworkConnected();
            } else {
                listener.onNetworkDisconnected();
            }
        }
    }
}
