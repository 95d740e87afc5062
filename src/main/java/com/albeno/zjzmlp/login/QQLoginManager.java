/*
 * Wraps the QQ SDK as one shared manager for QQ login, profile fetch and sharing. A login either
 * reuses a stored session that is still valid or opens the SDK login screen. A fresh result passes
 * through saveSession, which applies the token and open id to the SDK and stores them.
 * restoreSession then reloads the SDK's own stored session and calls updateUserInfo, which fetches
 * the nickname and avatar and saves them with the cached openId. shareParams is built once and
 * reused by both share methods.
 */
package com.albeno.zjzmlp.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.vm.UserInfoModel;

import java.util.ArrayList;

import org.json.JSONObject;

public class QQLoginManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * manager that is still being constructed.
     */
    private static volatile QQLoginManager instance;
    /**
     * Open id of the last session applied by saveSession; updateUserInfo's callback reads it when
     * saving the profile, so it stays null until a session with a non-empty open id has been
     * saved.
     */
    private String openId;
    private Tencent tencentApi;
    /**
     * One mutable payload shared by both share methods, so once shareToQzone adds its imageUrl
     * list, later shareToQQ calls still carry it.
     */
    private Bundle shareParams;

    /**
     * Private so getInstance is the only way in; IDPhotoApp.instance must already be set, because
     * both the SDK client and the share bundle's app name read it.
     */
    private QQLoginManager() {
        tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID", IDPhotoApp.instance);
        initShareParams();
    }

    /**
     * Lazily builds the single instance; the second null check inside the lock stops two threads
     * that both passed the first check from each constructing one.
     */
    public static QQLoginManager getInstance() {
        if (instance == null) {
            synchronized (QQLoginManager.class) {
                if (instance == null) {
                    instance = new QQLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Applies the access token and open id of a login result to the SDK and stores them.
     *
     * @param jsonObject: open api login result jsonObject
     */
    private void saveSession(JSONObject jsonObject) {
        // A missing key makes getString throw, and the catch swallows it, so an incomplete or
        // absent result leaves the SDK, openId and the stored keys untouched.
        try {
            String accessToken = jsonObject.getString("access_token");
            String expiresIn = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");

            // All three values must be non-empty; otherwise nothing is applied or stored, and any
            // earlier session values stay in place.
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn)
                    && !TextUtils.isEmpty(openId)) {
                tencentApi.setAccessToken(accessToken, expiresIn);
                tencentApi.setOpenId(openId);
                this.openId = openId;

                KeyValueStore.getInstance().putString("KEY_QQ_OPEN_ID",
                        openId);
                KeyValueStore.getInstance().putString("KEY_QQ_ACCESS_TOKEN",
                        accessToken);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Primes the SDK cache with its stored session, reapplies that session through saveSession,
     * then requests the profile; both a fresh login and login() with a valid session end here.
     */
    private void restoreSession() {
        // Restore session from storage.
        JSONObject jsonObject = tencentApi.loadSession("YOUR_QQ_APP_ID");
        Logger.debug("MobileQQLogin", "[loadSession] hasSession=" + (jsonObject != null));

        tencentApi.initSessionCache(jsonObject);
        saveSession(jsonObject);

        updateUserInfo();
    }

    /**
     * Receives the SDK login result; only onComplete with a non-empty JSON object goes on to save
     * the session, while errors and cancellation are just logged.
     */
    private IUiListener loginListener = new IUiListener() {

        @Override
        public void onError(UiError uiError) {
            Logger.debug("MobileQQLogin", "[onError] uiError:" + uiError);
        }

        @Override
        public void onComplete(Object value) {
            Logger.debug("MobileQQLogin", "[onComplete] response received");
            // An empty JSON object is treated the same as no result, so nothing is saved.
            if (null == value || ( (JSONObject) value).length() == 0) {
                return;
            }
            JSONObject jsonObject = (JSONObject) value;
            // Saving first puts the new token on the SDK and in storage before restoreSession
            // reloads the session and starts the profile request.
            saveSession(jsonObject);
            restoreSession();
        }

        @Override
        public void onCancel() {
            Logger.debug("MobileQQLogin", "[onCancel] onCancel");
        }
    };

    private void initShareParams() {
        shareParams = new Bundle();
        shareParams.putInt("req_type", 1);
        shareParams.putString("title", "证件照美丽拍");
        shareParams.putString("summary", "我发现一个超级好用的证件照拍照工具分享给你 - 各种证件都能拍。");
        shareParams.putString("targetUrl", "https://download.example");
        shareParams.putString("appName", IDPhotoApp.instance.getResources()
                                                                              .getString(R.string.app_name));
        shareParams.putString("cflag", "其它附加功能");
    }

    /**
     * A valid stored session skips the login screen; otherwise the SDK login starts with scope
     * "all" and reports to loginListener.
     */
    public void login(Activity activity) {
        if (hasLogin()) {
            restoreSession();
        } else {
            tencentApi.login(activity, "all", loginListener);
        }
    }

    /**
     * Does nothing without a valid SDK session; the reply arrives later in the listener, which
     * saves provider "qq", the cached openId, nickname and figureurl_qq avatar, and leaves the
     * other fields empty.
     */
    public void updateUserInfo() {
        if (tencentApi != null && tencentApi.isSessionValid()) {
            IUiListener listener = new IUiListener() {
                @Override
                public void onError(UiError e) {
                    Logger.info("MobileQQLogin", "[updateUserInfo] onError :" + e);
                }

                @Override
                public void onComplete(final Object response) {
                    Logger.info("MobileQQLogin", "[updateUserInfo] response =" + response);
                    JSONObject json = (JSONObject) response;
                    // optString gives an empty string for a missing key, so an incomplete profile
                    // is saved with a blank nickname or icon rather than failing.
                    String qqNick = json.optString("nickname");
                    String iconUrl = json.optString("figureurl_qq");
                    Logger.warn("MobileQQLogin", "[updateUserInfo] iconUrl =" + iconUrl);

                    UserInfoModel.getInstance()
                                 .saveUserInfo("qq", openId, "", "", "", qqNick, iconUrl,
                                         "", "", "");
                }

                @Override
                public void onCancel() {
                    Logger.info("MobileQQLogin", "[updateUserInfo] onCancel");
                }
            };
            UserInfo info = new UserInfo(IDPhotoApp.instance, tencentApi.getQQToken());
            info.getUserInfo(listener);
        }
    }

    /**
     * Posts the share through the main-thread executor, so it may be called from any thread; the
     * listener ignores every outcome.
     */
    public void shareToQQ(final Activity activity) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                tencentApi.shareToQQ(activity, shareParams, new IUiListener() {
                    @Override
                    public void onError(UiError uiError) {
                    }

                    @Override
                    public void onComplete(Object response) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * Returns the same listener that login() passes to the SDK, so a login result received
     * elsewhere can go through the same session-saving path.
     */
    public IUiListener getLoginListener() {
        return loginListener;
    }

    /**
     * Replaces any earlier imageUrl list in the shared bundle with a single entry, then posts the
     * share to the main thread.
     */
    public void shareToQzone(final Activity activity) {
        ArrayList<String> shareQzoneImages = new ArrayList<>();
        shareQzoneImages.add("https://download.example");
        shareParams.putStringArrayList("imageUrl", shareQzoneImages);
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                tencentApi.shareToQzone(activity, shareParams, new IUiListener() {
                    @Override
                    public void onError(UiError uiError) {
                    }

                    @Override
                    public void onComplete(Object response) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * login() uses this to choose between reusing the SDK's stored session and showing the login
     * screen.
     */
    public boolean hasLogin() {
        boolean isLogin = tencentApi.checkSessionValid("YOUR_QQ_APP_ID");
        Logger.debug("MobileQQLogin", "[hasLogin] " + isLogin);
        return isLogin;
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context; any
     * failure, such as no app handling the scheme, is swallowed.
     */
    public void openQQChat() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=123456789"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IDPhotoApp.instance.startActivity(intent);
        } catch (Exception ex) {
        }
    }

}
