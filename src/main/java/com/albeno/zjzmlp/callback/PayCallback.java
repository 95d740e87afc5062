package com.albeno.zjzmlp.callback;

/**
 * Told when a payment screen has returned, with the pay type ("wx", "alipay") to poll the order
 * with. Being told says nothing about success; the order state on the server does.
 */
public interface PayCallback {
    void onPayResult(String payType);
}
