package com.albeno.zjzmlp.network;

/**
 * Told on the main thread when the phone gains or loses its network.
 */
public interface NetworkListener {
    void onNetworkConnected();

    void onNetworkDisconnected();
}
