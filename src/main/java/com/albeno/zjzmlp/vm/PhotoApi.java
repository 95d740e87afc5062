/*
 * Wraps the photo endpoints: uploading an image as Base64 with its spec id, fetching the photo for
 * an order, and reporting a status and error message for a saved id. Each call is enqueued on the
 * shared HttpClient, and its reply goes unparsed to the caller's Callback. The single instance is
 * created lazily in getInstance under double-checked locking.
 */
package com.albeno.zjzmlp.vm;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.DateUtils;
import com.albeno.zjzmlp.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoApi {
    private volatile static PhotoApi instance;

    private PhotoApi() {
    }

    public static PhotoApi getInstance() {
        if (instance == null) {
            synchronized (PhotoApi.class) {
                if (instance == null) {
                    instance = new PhotoApi();
                }
            }
        }
        return instance;
    }

    /**
     * phone_time stamps the report with the device's current time from DateUtils. errorMsg is sent
     * as given, and a null value makes JSONObject.put drop the key instead of sending null.
     */
    public void reportSavedStatus(int savedId, String status, String errorMsg, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("saved_id", savedId);
            jsonObject.put("phone_time", DateUtils.getCurrentTime());
            jsonObject.put("saved_status", status);
            jsonObject.put("error_msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        Request request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/photo/saved", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    public void getIDPhotoFromServer(String orderId, Callback callback) {
        // Both order_id and phone_id are concatenated into the query without encoding, and the
        // full URL is logged before the request is sent.
        String finalUrl = "https://api.idphoto.example/api/photo?order_id=" + orderId
                + "&phone_id=" + AppStartup.getPhoneId();
        Logger.info("IDPhotoVM_", ">getIDPhotoUrlFromServer url=" + finalUrl);
        Request request = HttpClient.getInstance().buildGet(finalUrl);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }

    /**
     * The whole Base64 string sits in the JSON body, so the request grows with the image size; it
     * is sent through buildAuthPost together with the channel.
     */
    public void uploadPhoto(String base64Data, String specId, Callback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("channel", AppInfo.getInstance().getChannel());
            jsonObject.put("pic", base64Data);
            jsonObject.put("spec_id", specId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        Request request = HttpClient.getInstance().buildAuthPost("https://api.idphoto.example/api/photo", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(callback);
    }
}
