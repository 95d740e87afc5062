package com.albeno.zjzmlp.login;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * The signed-in user as UserInfoModel keeps it. toString() is the JSON that is stored under
 * KEY_USER_INFO, and fromJson() reads it back.
 */
public class UserInfo {
    /**
     * "phone", "wx" or "qq".
     */
    public String loginType = "";
    public String openId = "";
    public String accessToken = "";
    public String refreshToken = "";
    public String expiresIn = "";
    public String nickname = "";
    public String avatarUrl = "";
    public String tokenType = "";
    public String userId = "";
    public String username = "";

    /**
     * Empties every field, which makes the user logged out.
     */
    public void clear() {
        loginType = "";
        openId = "";
        accessToken = "";
        refreshToken = "";
        expiresIn = "";
        nickname = "";
        avatarUrl = "";
        tokenType = "";
        userId = "";
        username = "";
    }

    /**
     * Never null: a missing or empty text gives an empty user.
     */
    public static UserInfo fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return new UserInfo();
        }
        return new Gson().fromJson(json, UserInfo.class);
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
