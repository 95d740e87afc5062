package com.albeno.zjzmlp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The system's broadcasts still arrive at a receiver that is not exported.
            IDPhotoApp.instance.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            IDPhotoApp.instance.registerReceiver(receiver, filter);
        }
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

    /**
     * Adding the same listener twice keeps one entry.
     */
    public synchronized void addListener(NetworkListener listener) {
        for (WeakReference<NetworkListener> reference : listeners) {
            if (reference.get() == listener) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    private void onConnectivityChanged() {
        boolean nowConnected = isNetworkAvailable();
        Logger.info(TAG, "connectivity changed, connected=" + nowConnected);
        if (nowConnected == connected) {
            return;
        }
        connected = nowConnected;
        final boolean notifyConnected = nowConnected;
        final List<NetworkListener> targets = new ArrayList<>();
        synchronized (this) {
            for (WeakReference<NetworkListener> reference : listeners) {
                NetworkListener listener = reference.get();
                if (listener != null) {
                    targets.add(listener);
                }
            }
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                for (NetworkListener listener : targets) {
                    if (notifyConnected) {
                        listener.onNetworkConnected();
                    } else {
                        listener.onNetworkDisconnected();
                    }
                }
            }
        });
    }
}
