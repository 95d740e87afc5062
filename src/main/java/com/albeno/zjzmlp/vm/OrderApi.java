/*
 * Thin client for the order endpoints, shared through one lazily created instance. Each method
 * builds a GET or a JSON POST through the shared HttpClient, enqueues it, and hands the caller's
 * Callback the raw OkHttp reply, so parsing and threading are left to the caller. Listing,
 * fetching and paying use buildGet, while creating and closing use buildAuthPost.
 */
package com.albeno.zjzmlp.vm;

import android.text.TextUtils;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderApi {
    /**
     * volatile makes the fully constructed instance visible to other threads that read it in the
     * double-checked getInstance.
     */
    private volatile static OrderApi instance;

    private OrderApi() {
    }

    public static OrderApi getInstance() {
        // The first check skips locking once the instance exists; the second, under the lock,
        // stops two threads that both saw null from each creating an object.
        if (instance == null) {
            synchronized (OrderApi.class) {
                if (instance == null) {
                    instance = new OrderApi();
                }
            }
        }
        return instance;
    }

    public void getOrders(Callback callback) {
        Request request = HttpClient.getInstance().buildGet("https://api.idphoto.example/api/order");
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * Optional fields are left out of the body rather than sent empty: express_id only when it is
     * non-empty, and address_id only when it differs from -1.
     */
    public void createOrder(PayOrderInfo orderInfo, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", AppInfo.getInstance().getChannel());
            jsonObject.put("product_id", orderInfo.productId);
            jsonObject.put("pic_id", orderInfo.picId);
            jsonObject.put("index", orderInfo.index);
            jsonObject.put("quantity", orderInfo.quantity);
            jsonObject.put("pay_type", orderInfo.payType);
            if (!TextUtils.isEmpty(orderInfo.expressId)) {
                jsonObject.put("express_id", orderInfo.expressId);
            }
            if (orderInfo.addressId != -1) {
                jsonObject.put("address_id", orderInfo.addressId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        Request request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/order", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    public void getOrder(String orderId, Callback callback) {
        // orderId is concatenated into the query string as is, without URL encoding.
        String url = "https://api.idphoto.example/api/order?order_id=" + orderId;
        Request request = HttpClient.getInstance().buildGet(url);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * Unlike getOrder and payOrder, the id travels in a JSON body of an authenticated POST rather
     * than in the query.
     */
    public void closeOrder(String orderId, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        Request request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/order/close", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    public void payOrder(String orderId, Callback callback) {
        // Paying is a plain GET with the id in the query; the callback receives whatever the
        // server returns for it, unparsed.
        String url = "https://api.idphoto.example/api/order/pay?order_id=" + orderId;
        Request request = HttpClient.getInstance().buildGet(url);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }
}
