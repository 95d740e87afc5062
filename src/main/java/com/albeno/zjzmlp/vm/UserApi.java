/*
 * Holds the user and address endpoints behind one lazily created instance. getUser fetches the
 * profile. The address methods map add, update and delete to POST, PUT and DELETE requests on the
 * address resource, and update and delete put the address id in the path. All of them enqueue on
 * the shared HttpClient and pass the raw reply to the caller's Callback.
 */
package com.albeno.zjzmlp.vm;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.net.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApi {
    private volatile static UserApi instance;

    private UserApi() {
    }

    public static UserApi getInstance() {
        if (instance == null) {
            synchronized (UserApi.class) {
                if (instance == null) {
                    instance = new UserApi();
                }
            }
        }
        return instance;
    }

    /**
     * Plain GET with no parameters; the callback gets the reply unparsed.
     */
    public void getUser(Callback callback) {
        Request request = HttpClient.getInstance().buildGet("https://api.idphoto.example/api/user");
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * The six address fields go into a JSON body sent with buildAuthPost, and addressId is not
     * part of this body.
     */
    public void addAddress(UserAddress userAddress, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tel", userAddress.tel);
            jsonObject.put("name", userAddress.name);
            jsonObject.put("province", userAddress.province);
            jsonObject.put("city", userAddress.city);
            jsonObject.put("area", userAddress.area);
            jsonObject.put("street", userAddress.street);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        Request request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/user/address", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * The id is appended to the path as given, and the request carries no body.
     */
    public void deleteAddress(String addressId, Callback callback) {
        String url = "https://api.idphoto.example/api/user/address/" + addressId;
        Request request = HttpClient.getInstance().buildDelete(url);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * Sends the same six fields as addAddress, but through buildPut to a path that ends in
     * userAddress.addressId. The id selects which address changes, and the body itself carries no
     * id.
     */
    public void updateAddress(UserAddress userAddress, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tel", userAddress.tel);
            jsonObject.put("name", userAddress.name);
            jsonObject.put("province", userAddress.province);
            jsonObject.put("city", userAddress.city);
            jsonObject.put("area", userAddress.area);
            jsonObject.put("street", userAddress.street);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        String url = "https://api.idphoto.example/api/user/address/" + userAddress.addressId;
        Request request = HttpClient.getInstance().buildPut(url, body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }
}
