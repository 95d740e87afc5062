package com.albeno.zjzmlp.vm;

import android.text.TextUtils;

import c.f;
import c.y;
import c.z;

import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builders for order endpoints. Results reach the caller's callback unparsed.
 */
public class OrderApi {
    private volatile static OrderApi instance;

    private OrderApi() {
    }

    public static OrderApi getInstance() {
        if (instance == null) {
            synchronized (OrderApi.class) {
                if (instance == null) {
                    instance = new OrderApi();
                }
            }
        }
        return instance;
    }

    public void getOrders(f callback) {
        y request = HttpClient.getInstance().buildGet("https://api.idphoto.example/api/order");
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    /**
     * Optional fields are omitted rather than sent empty: express_id when it is blank, address_id
     * when it is -1.
     */
    public void createOrder(PayOrderInfo orderInfo, f callback) {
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
            // -1 means no address. Any other number, including 0, is sent.
            if (orderInfo.addressId != -1) {
                jsonObject.put("address_id", orderInfo.addressId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        z body = z.a(HttpClient.JSON, jsonObject.toString());
        y request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/order", body);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    public void getOrder(String orderId, f callback) {
        // orderId goes into the query string without encoding.
        String url = "https://api.idphoto.example/api/order?order_id=" + orderId;
        y request = HttpClient.getInstance().buildGet(url);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    public void closeOrder(String orderId, f callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_id", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        z body = z.a(HttpClient.JSON, jsonObject.toString());
        y request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/order/close", body);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    /**
     * Payment is requested by a GET with the order id in the query, while closing sends it in a
     * POST body through buildAuthPost.
     */
    public void payOrder(String orderId, f callback) {
        String url = "https://api.idphoto.example/api/order/pay?order_id=" + orderId;
        y request = HttpClient.getInstance().buildGet(url);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }
}
