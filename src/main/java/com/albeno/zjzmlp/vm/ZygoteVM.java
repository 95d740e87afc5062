/*
 * Fetches and caches the app's client registration from the phone endpoint, starting the request
 * as soon as the singleton is created. A 200 reply fills clientInfoLiveData on the main thread and
 * then calls UserInfoModel.checkAutoLogin, so auto-login waits for the client secret. The same
 * reply also replaces the product list, passes express options to ExpressManager and passes update
 * details to UpdateManager. products is guarded by the instance lock: the callback swaps its
 * contents inside synchronized, and findProductById and getProducts read it under that same lock.
 */
package com.albeno.zjzmlp.vm;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.albeno.zjzmlp.manager.ExpressManager;
import com.albeno.zjzmlp.manager.UpdateManager;
import com.albeno.zjzmlp.model.ClientInfo;
import com.albeno.zjzmlp.model.ExpressInfo;
import com.albeno.zjzmlp.model.IDPhotoProduct;
import com.albeno.zjzmlp.model.UpdateInfo;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import okhttp3.Callback;

public class ZygoteVM extends ViewModel {
    private volatile static ZygoteVM instance;

    /**
     * Holds the latest ClientInfo. It is null until the first successful reply, and later replies
     * update the same object.
     */
    private MutableLiveData<ClientInfo> clientInfoLiveData;
    /**
     * Replaced as a whole by each reply that parses and empty until then; it is handed out only as
     * a copy.
     */
    private List<IDPhotoProduct> products = new ArrayList<>();

    private ZygoteVM() {
        clientInfoLiveData = new MutableLiveData<>();
        // The request starts in the constructor, so the first getInstance call sends it without
        // any other call.
        requestClientInfo();
    }

    public static ZygoteVM getInstance() {
        if (instance == null) {
            synchronized (ZygoteVM.class) {
                if (instance == null) {
                    instance = new ZygoteVM();
                }
            }
        }
        return instance;
    }

    /**
     * Linear search with TextUtils.equals, so a null productId matches a product whose id is null.
     * Returns null when nothing matches or the list is still empty.
     */
    public synchronized IDPhotoProduct findProductById(String productId) {
        for (IDPhotoProduct product : products) {
            if (TextUtils.equals(productId, product.id)) {
                return product;
            }
        }
        return null;
    }

    /**
     * Ready means a non-empty clientSecret. With autoUpdate true, a missing secret also starts a
     * new request, but the method still returns false at once, so callers must check again later.
     */
    public boolean checkClientInfo(boolean autoUpdate) {
        ClientInfo clientInfo = getClientInfo();
        Logger.info("MainVM_", "checkClientInfo:" + clientInfo);
        if (clientInfo == null || TextUtils.isEmpty(clientInfo.clientSecret)) {
            if (autoUpdate) {
                requestClientInfo();
            }
            return false;
        } else {
            return true;
        }
    }

    public ClientInfo getClientInfo() {
        return clientInfoLiveData.getValue();
    }

    /**
     * Each call sends a new request. Overlapping calls are not merged, and the reply handled last
     * determines the stored values.
     */
    public void requestClientInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("package_name", AppInfo.getInstance().getPackageName());
            jsonObject.put("channel", AppInfo.getInstance().getChannel());
            jsonObject.put("i_version", AppInfo.getInstance().getVersionCode());
            jsonObject.put("version", AppInfo.getInstance().getVersionName());
            jsonObject.put("platform", AppInfo.getInstance().getPlatform());
            jsonObject.put("os_version", AppInfo.getInstance().getOsVersion());
            jsonObject.put("language", AppInfo.getInstance().getLanguage());
            jsonObject.put("phone_id", AppStartup.getPhoneId());
            jsonObject.put("install_time", AppInfo.getInstance().getInstallTime());
            jsonObject.put("imei", AppStartup.getImei());
            jsonObject.put("brand", AppStartup.getBrand());
            jsonObject.put("model", AppStartup.getModel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String requestBody = jsonObject.toString();
        Logger.info("MainVM_", "requestBody:" + requestBody);

        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, requestBody);
        Request request = HttpClient.getInstance().buildPost("https://api.idphoto.example/api/phone",
                body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("MainVM_", "onFailure:" + call);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject responseJson = null;
                try {
                    responseJson = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    // A non-JSON body leaves responseJson null, and the reply is then ignored as a
                    // whole.
                    e.printStackTrace();
                }
                Logger.info("MainVM_", "onResponse:" + (responseJson != null));
                // Only a 200 answer carries client info; an error status keeps what is stored.
                if (null != responseJson && response.code() == 200) {
                    // An existing ClientInfo is updated in place, so any of its fields not set
                    // below keep their earlier values.
                    ClientInfo lastClientInfo = clientInfoLiveData.getValue();
                    if (lastClientInfo == null) {
                        lastClientInfo = new ClientInfo();
                    }
                    lastClientInfo.phoneId = responseJson.optString("phone_id");
                    // optInt gives 0 for a missing or non-numeric client_id, and optString gives
                    // an empty string for a missing secret, which checkClientInfo then treats as
                    // not ready.
                    lastClientInfo.clientId = responseJson.optInt("client_id");
                    lastClientInfo.clientSecret = responseJson.optString("client_secret");
                    final ClientInfo clientInfo = lastClientInfo;
                    MainThreadExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            clientInfoLiveData.setValue(clientInfo);
                            // checkAutoLogin runs only after setValue, so the
                            // checkClientInfo(false) inside doFastLogin sees the new secret.
                            UserInfoModel.getInstance().checkAutoLogin();
                        }
                    });

                    // If products is missing, productsArray is null and toString throws. The catch
                    // leaves tmpList null and the old list stays, while an empty array clears the
                    // list.
                    JSONArray productsArray = responseJson.optJSONArray("products");
                    List<IDPhotoProduct> tmpList = null;
                    try {
                        Gson gson = new Gson();
                        tmpList = gson.fromJson(productsArray.toString(),
                                new TypeToken<List<IDPhotoProduct>>() {
                                }.getType());
                        Logger.info("MainVM_", "onResponse products:" + tmpList);
                    } catch (Exception e) {
                        // ignore exception
                    }
                    if (null != tmpList) {
                        // Locking on ZygoteVM.this matches the synchronized methods, so readers
                        // never see the list between clear and addAll.
                        synchronized (ZygoteVM.this) {
                            products.clear();
                            products.addAll(tmpList);
                        }
                    }

                    // Missing or malformed express data throws inside the try, and setExpressInfos
                    // is then skipped.
                    JSONArray expressArray = responseJson.optJSONArray("express");
                    try {
                        List<ExpressInfo> expressInfoList = new Gson().fromJson(expressArray.toString(),
                                new TypeToken<List<ExpressInfo>>() {
                                }.getType());
                        Logger.info("MainVM_", "onResponse express:" + expressInfoList);
                        ExpressManager.getInstance().setExpressInfos(expressInfoList);
                    } catch (Exception e) {
                        // ignore exception
                    }

                    // quiet is read into updateMode with 0 as its default, and missing strings
                    // become empty. UpdateManager receives this object on the OkHttp callback
                    // thread on every 200 reply.
                    UpdateInfo updateInfo = new UpdateInfo();
                    updateInfo.updateInfo = responseJson.optString("update_info");
                    updateInfo.updateMode = responseJson.optInt("quiet");
                    updateInfo.apkUrl = responseJson.optString("app_url");
                    updateInfo.apkMd5 = responseJson.optString("app_md5");
                    UpdateManager.getInstance().onUpdateInfoReceived(updateInfo);
                }
            }
        });
    }

    /**
     * Returns a copy so callers can iterate it without the lock while a later reply replaces the
     * list.
     */
    public synchronized List<IDPhotoProduct> getProducts() {
        return new ArrayList<>(this.products);
    }
}
