package com.albeno.zjzmlp.vm;

import c.f;
import c.y;
import c.z;

import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.net.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request builders for user endpoints. Responses reach the caller's callback unparsed.
 */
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

    public void getUser(f callback) {
        y request = HttpClient.getInstance().buildGet("https://api.idphoto.example/api/user");
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    /**
     * Null address fields are left out of the body, because JSONObject.put drops a key whose value
     * is null.
     */
    public void addAddress(UserAddress userAddress, f callback) {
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
        z body = z.a(HttpClient.JSON, jsonObject.toString());
        y request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/user/address", body);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    /**
     * addressId is appended to the path as given, without encoding.
     */
    public void deleteAddress(String addressId, f callback) {
        String url = "https://api.idphoto.example/api/user/address/" + addressId;
        y request = HttpClient.getInstance().buildDelete(url);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }

    /**
     * The body carries no address id. userAddress.addressId selects the record through the URL
     * path instead.
     */
    public void updateAddress(UserAddress userAddress, f callback) {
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
        z body = z.a(HttpClient.JSON, jsonObject.toString());
        String url = "https://api.idphoto.example/api/user/address/" + userAddress.addressId;
        y request = HttpClient.getInstance().buildPut(url, body);
        HttpClient.getInstance().getClient().a(request).a(callback);
    }
}
