/*
 * Keeps the signed-in user's record in three places: in memory, in KeyValueStore under
 * KEY_USER_INFO, and in userInfoLiveData for the UI. The record is loaded once, when the singleton
 * is built. checkAutoLogin starts a fast login when no access token is held. doFastLogin needs
 * client credentials from ZygoteVM, and on a 200 reply saveUserInfo stores the token, republishes
 * the record on the main thread and reloads orders, addresses and photo formats. logout clears the
 * record, persists and publishes the empty state, and refreshes orders.
 */
package com.albeno.zjzmlp.vm;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;

import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.ClientInfo;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.Callback;

public class UserInfoModel extends ViewModel {
    private volatile static UserInfoModel instance;

    /**
     * The same UserInfo object is set again after each change, so observers always receive the one
     * shared instance after it has been mutated.
     */
    private MutableLiveData<UserInfo> userInfoLiveData = new MutableLiveData<>();
    private UserInfo userInfo;

    /**
     * The first assignment is replaced at once by the stored record. setValue here runs on
     * whichever thread first calls getInstance, and LiveData requires that to be the main thread.
     */
    private UserInfoModel() {
        userInfo = new UserInfo();
        userInfo = UserInfo.fromJson(KeyValueStore.getInstance().getString("KEY_USER_INFO"));
        Logger.info("UserInfoModel_", ">UserInfoModel");
        userInfoLiveData.setValue(userInfo);
    }

    private void doFastLogin(final UserInfo userInfo) {
        // Passing false only checks and sends no new client info request. A login attempted before
        // ZygoteVM holds a secret is therefore dropped, with only a log line.
        boolean clientInfoReady = ZygoteVM.getInstance().checkClientInfo(false);
        if (!clientInfoReady) {
            Logger.info("UserInfoModel_", "连接App后台失败，请稍后重试");
            return;
        }
        Logger.info("UserInfoModel_", ">doFastLogin " + userInfo.toString());
        ClientInfo clientInfo = ZygoteVM.getInstance().getClientInfo();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", userInfo.loginType);
            // client_id and client_secret come from the reply to ZygoteVM.requestClientInfo, so
            // that request must have succeeded first.
            jsonObject.put("client_id", clientInfo.clientId);
            jsonObject.put("client_secret", clientInfo.clientSecret);
            jsonObject.put("phone_id", AppStartup.getPhoneId());
            jsonObject.put("channel", AppInfo.getInstance().getChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.getInstance().postJson("https://api.idphoto.example/api/fastLogin", jsonObject, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error("UserInfoModel_", "doFastLogin onFailure:" + call);
                ToastUtil.show("登录失败了，请稍后重试！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject responseJson = null;
                try {
                    // A body that is not JSON leaves responseJson null, which sends even a 200
                    // reply to the failure log below.
                    responseJson = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.info("UserInfoModel_", "doFastLogin onResponse");
                Logger.info("UserInfoModel_", "doFastLogin rsp code=" + response.code());
                if (response.code() == 200 && responseJson != null) {
                    String tokenType = responseJson.optString("token_type");
                    String expiresIn = responseJson.optString("expires_in");
                    String accessToken = responseJson.optString("access_token");
                    String userId = responseJson.optString("id");
                    // nickname is kept from the passed-in UserInfo. avatarUrl is kept too unless
                    // it is empty, in which case the server's avatar_url is used.
                    String nickname = userInfo.nickname;
                    String username = responseJson.optString("username");
                    String avatarUrl = userInfo.avatarUrl;
                    if (TextUtils.isEmpty(avatarUrl)) {
                        avatarUrl = responseJson.optString("avatar_url");
                    }
                    // openId and refreshToken are stored as empty strings; this reply is not read
                    // for them.
                    UserInfoModel.getInstance().saveUserInfo(userInfo.loginType, "", accessToken, "", expiresIn,
                            nickname, avatarUrl, tokenType, userId, username);
                    Logger.info("UserInfoModel_", "快速登录成功");
                } else {
                    Logger.info("UserInfoModel_", "快速登录失败了，请稍后重试！");
                }
            }
        });
    }

    /**
     * Double-checked creation; the constructor reads storage and calls setValue, so the first
     * caller decides the thread on which that happens.
     */
    public static UserInfoModel getInstance() {
        if (instance == null) {
            synchronized (UserInfoModel.class) {
                if (instance == null) {
                    instance = new UserInfoModel();
                }
            }
        }
        return instance;
    }

    /**
     * Only saveUserInfo calls this; logout refreshes orders alone and does not reload addresses or
     * photo formats.
     */
    private void reloadUserData() {
        OrderManager.getInstance().refreshOrders();
        AddressManager.getInstance().loadAddresses();
        PhotoFormatViewModel.getInstance().fetchFromServer();
    }

    /**
     * All ten fields are overwritten, including with empty strings, so nothing from the previous
     * login survives.
     */
    public void saveUserInfo(String loginType, String openId, String accessToken, String refreshToken, String expiresIn,
                             String nickname, String avatarUrl, String tokenType, String userId, String username) {
        userInfo.loginType = loginType;
        userInfo.openId = openId;
        userInfo.accessToken = accessToken;
        userInfo.refreshToken = refreshToken;
        userInfo.expiresIn = expiresIn;
        userInfo.nickname = nickname;
        userInfo.avatarUrl = avatarUrl;
        userInfo.tokenType = tokenType;
        userInfo.userId = userId;
        userInfo.username = username;
        // The record is persisted before the UI hears of it. reloadUserData runs last, so the reloads
        // start after the new token is stored.
        KeyValueStore.getInstance().putString("KEY_USER_INFO", userInfo.toString());
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                userInfoLiveData.setValue(userInfo);
            }
        });
        reloadUserData();
    }

    public MutableLiveData<UserInfo> getUserInfoLiveData() {
        return userInfoLiveData;
    }

    /**
     * Reads the in-memory record, which is empty before login and after logout.
     */
    public String getAccessToken() {
        Logger.info("UserInfoModel_", "[getAccessToken]");
        return userInfo.accessToken;
    }

    public String getTokenType() {
        Logger.info("UserInfoModel_", ">getTokenType " + userInfo.tokenType);
        return userInfo.tokenType;
    }

    /**
     * Logged in means only a non-empty access token; expiresIn and tokenType are not consulted.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(userInfo.accessToken);
    }

    public boolean isPhoneLogin() {
        return "phone".equals(userInfo.loginType);
    }

    /**
     * ZygoteVM calls this after client info arrives. With a token already held nothing happens;
     * otherwise a phone-type fast login starts from a blank record.
     */
    public void checkAutoLogin() {
        Logger.info("UserInfoModel_", ">checkIfNeedAutoLogin " + isLoggedIn());
        if (!isLoggedIn()) {
            UserInfo info = new UserInfo();
            info.loginType = "phone";
            doFastLogin(info);
        }
    }

    public void logout() {
        // clear() empties the same object that the LiveData holds; it is then saved and set again
        // so observers get the cleared record.
        userInfo.clear();
        KeyValueStore.getInstance().putString("KEY_USER_INFO", userInfo.toString());
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                userInfoLiveData.setValue(userInfo);
            }
        });
        OrderManager.getInstance().refreshOrders();
    }
}
