// Stand-in for com.tencent.tauth.Tencent of the QQ open SDK (Tencent), which no registry serves.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QQ open SDK's entry point. There is no QQ app on this device: login and share report that
 * to their listener with an error. The session (open id, access token) it is given is kept, a
 * login answer that comes back as an activity result (onActivityResultData) is stored as the
 * session of the app id, and loadSession / checkSessionValid read that stored session.
 */
public class Tencent {

    private static final int REQUEST_LOGIN = 11101;
    private static final String SESSION_PREFS = "tencent_open_session";

    private static Tencent instance;

    private final String appId;
    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
        this.token = new QQToken();
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId)) {
            instance = new Tencent(appId, context);
        }
        return instance;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        // Reports QQ as missing without checking, whereas the QQ SDK starts QQ's authorization
        // when QQ is installed.
        postError(listener, new UiError(-6, "QQ is not installed", "login scope " + scope));
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        postError(listener, new UiError(-6, "QQ is not installed", "share to QQ"));
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        postError(listener, new UiError(-6, "QQ is not installed", "share to Qzone"));
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    /**
     * Puts a session (access_token, expires_in, openid) into this instance. A null or incomplete
     * one changes nothing.
     */
    public void initSessionCache(JSONObject session) {
        if (session == null) {
            return;
        }
        String accessToken = session.optString("access_token");
        String expiresIn = session.optString("expires_in");
        String openId = session.optString("openid");
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expiresIn)
                && !TextUtils.isEmpty(openId)) {
            setAccessToken(accessToken, expiresIn);
            setOpenId(openId);
        }
    }

    /**
     * The stored session of the app id, with expires_in counted from now; null when none is
     * stored.
     */
    public JSONObject loadSession(String appId) {
        String stored = prefs().getString(appId, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject session = new JSONObject(stored);
            long expiresIn = (session.getLong("expires_time") - System.currentTimeMillis()) / 1000;
            session.put("expires_in", String.valueOf(expiresIn));
            return session;
        } catch (JSONException e) {
            return null;
        }
    }

    public boolean checkSessionValid(String appId) {
        JSONObject session = loadSession(appId);
        if (session == null) {
            return false;
        }
        return !TextUtils.isEmpty(session.optString("access_token"))
                && !TextUtils.isEmpty(session.optString("openid"))
                && session.optLong("expires_in") > 0;
    }

    /**
     * Hands an activity result from QQ to the listener, in QQ's answer format: result OK with
     * key_error_code 0 carries the JSON answer in key_response (a login answer is stored as the
     * session); another code is an error with key_error_msg and key_error_detail; any other
     * result is a cancel.
     *
     * @return false when data is null, so nothing was handled.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (data == null) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancel();
            return true;
        }
        int errorCode = data.getIntExtra("key_error_code", 0);
        if (errorCode != 0) {
            listener.onError(new UiError(errorCode, data.getStringExtra("key_error_msg"),
                    data.getStringExtra("key_error_detail")));
            return true;
        }
        String response = data.getStringExtra("key_response");
        JSONObject json;
        try {
            json = TextUtils.isEmpty(response) ? new JSONObject() : new JSONObject(response);
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "the answer is not JSON", response));
            return true;
        }
        if (requestCode == REQUEST_LOGIN && instance != null) {
            instance.saveSession(json);
        }
        listener.onComplete(json);
        return true;
    }

    private void saveSession(JSONObject answer) {
        String accessToken = answer.optString("access_token");
        String openId = answer.optString("openid");
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
            return;
        }
        try {
            JSONObject session = new JSONObject();
            session.put("access_token", accessToken);
            session.put("openid", openId);
            session.put("expires_time",
                    System.currentTimeMillis() + answer.optLong("expires_in") * 1000);
            prefs().edit().putString(appId, session.toString()).apply();
        } catch (JSONException e) {
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE);
    }

    private static void postError(final IUiListener listener, final UiError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
