// Stand-in for com.tencent.connect.auth.QQToken of the QQ open SDK (Tencent), which no registry serves.
package com.tencent.connect.auth;

import android.text.TextUtils;

/**
 * The session of a QQ login: access token, its expiry time and the open id.
 */
public class QQToken {
    private String accessToken;
    private String openId;
    // Absolute expiry in milliseconds; 0 when no token was set.
    private long expireTime;

    public String getOpenId() {
        return openId;
    }

    /**
     * @param expiresIn the token's lifetime in seconds, from now.
     */
    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
        long seconds = 0;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
        }
        expireTime = System.currentTimeMillis() + seconds * 1000;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
                && System.currentTimeMillis() < expireTime;
    }
}
