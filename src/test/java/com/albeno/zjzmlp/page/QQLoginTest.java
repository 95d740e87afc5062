/*
 * Drives QQ login through CommonLoginActivity without the QQ app or network: the Tencent SDK
 * package is instrumented so QQProfile can replace its profile request with a fixed answer. After
 * the click the SDK logs its error; the test then passes a QQ answer to onActivityResult directly.
 * It checks the open id is stored, QQLoginManager and UserInfoModel are logged in with the QQ
 * nickname and login type, and the page closes.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.login.QQLoginManager;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.vm.UserInfoModel;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

/** QQ login, from the Tencent login through QQ's answer to the server's fast login. */
@RunWith(AppTestRunner.class)
@Config(shadows = QQLoginTest.QQProfile.class, instrumentedPackages = "com.tencent.connect")
public class QQLoginTest {
    /** QQ's profile server, which this host cannot reach. */
    @Implements(com.tencent.connect.UserInfo.class)
    public static class QQProfile {
        /**
         * Answers at once on the calling thread with a nickname and avatar, so the login goes on
         * without reaching QQ.
         */
        @Implementation
        public void getUserInfo(IUiListener listener) throws Exception {
            listener.onComplete(new JSONObject().put("nickname", "QQ用户").put("figureurl_qq", "http://q.qlogo.cn/qq/100"));
        }
    }

    @Test
    public void qqAnswerLogsInThroughTheServer() throws Exception {
        AppTestRunner.settle();
        CommonLoginActivity activity = Robolectric.buildActivity(CommonLoginActivity.class).setup().get();
        activity.findViewById(R.id.txv_qq_login).performClick();
        // Idling lets the SDK's posted error reach the listener and be logged.
        shadowOf(Looper.getMainLooper()).idle();
        // no QQ app here: Tencent tells the manager's listener so
        assertTrue(ShadowLog.getLogsForTag("MobileQQLogin").stream().anyMatch(log -> log.msg.contains("errorCode: -6")));

        // A successful QQ answer: error code 0 and a JSON body with open id, token and expiry,
        // passed straight to onActivityResult.
        Intent answer = new Intent().putExtra("key_error_code", 0).putExtra("key_response",
                "{\"openid\":\"QQ0001\",\"access_token\":\"qqtoken\",\"expires_in\":\"7776000\"}");
        activity.onActivityResult(11101, Activity.RESULT_OK, answer);
        // Settling lets the profile request and the server's fast login complete before the stored
        // state is checked.
        AppTestRunner.settle();
        assertEquals("QQ0001", KeyValueStore.getInstance().getString("KEY_QQ_OPEN_ID"));
        assertTrue(QQLoginManager.getInstance().hasLogin());
        UserInfo user = UserInfoModel.getInstance().getUserInfoLiveData().getValue();
        assertEquals("qq", user.loginType);
        assertEquals("QQ用户", user.nickname);
        assertTrue(UserInfoModel.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }
}
