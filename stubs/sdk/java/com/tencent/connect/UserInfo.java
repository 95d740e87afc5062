// Stand-in for com.tencent.connect.UserInfo of the QQ open SDK (Tencent), which no registry serves.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Reads the QQ profile of a session. The profile lives on QQ's servers (graph.qq.com), which
 * nothing here may reach, so every read reports an error to the listener on the main thread.
 */
public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new UiError(-2, "QQ's profile server cannot be reached",
                        "get_user_info for openid " + token.getOpenId()));
            }
        });
    }
}
