/*
 * Drives CommonLoginActivity by typing into its fields and tapping, each tap followed by settle
 * and a read of the latest toast. One test sends a code, fails with a wrong code, then logs in
 * with the code the server recorded for the number. The other covers empty fields, and sending
 * against a server answering 500, against a closed port, and against the restored backend with a
 * too-short number.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.vm.UserInfoModel;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Phone number and SMS code login, with its empty-field, SMS error and network failure paths. */
@RunWith(AppTestRunner.class)
public class PhoneLoginTest {
    private static final String TEL = "13800138000";
    private CommonLoginActivity activity;

    private void open() throws Exception {
        AppTestRunner.settle();
        activity = Robolectric.buildActivity(CommonLoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns the latest toast text, so each assertion reads the message its tap produced.
     */
    private String click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppTestRunner.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void smsCodeLogsInAsPhoneAndCloses() throws Exception {
        open();
        type(R.id.edt_phone_number, TEL);
        assertEquals("验证码已发送到您手机", click(R.id.txv_get_verify_code));
        // Right after sending, the countdown shows 59 seconds, before any second has passed.
        assertEquals("59秒后重新获取", ((TextView) activity.findViewById(R.id.txv_verify_code_cd)).getText().toString());

        type(R.id.edt_verify_code, "wrong");
        assertEquals("登录失败了，请稍后重试！", click(R.id.txv_done));
        assertFalse(activity.isFinishing());

        // lastSmsCode reads the code the server issued for TEL.
        type(R.id.edt_verify_code, AppTestRunner.server.lastSmsCode(TEL));
        assertEquals("登录成功", click(R.id.txv_done));
        assertTrue(activity.isFinishing());
        // The saved user reports login type phone, with the number as its username.
        UserInfo user = UserInfoModel.getInstance().getUserInfoLiveData().getValue();
        assertEquals("phone", user.loginType);
        assertEquals(TEL, user.username);
        assertTrue(UserInfoModel.getInstance().isLoggedIn());
    }

    @Test
    public void emptyFieldsAndSmsErrorsAreShown() throws Exception {
        open();
        // With the number field empty, asking for a code is refused before any request.
        assertEquals("请先填写正确的手机号码", click(R.id.txv_get_verify_code));
        type(R.id.edt_phone_number, "1380013");
        // With a partial number and no code, tapping done reports the missing code.
        assertEquals("请填写验证码！", click(R.id.txv_done));

        String backend = System.getProperty(HttpClient.BACKEND_PROPERTY);
        // Port 0 lets the system pick a free port, and every path answers 500 with no body.
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", exchange -> exchange.sendResponseHeaders(500, -1));
        broken.start();
        System.setProperty(HttpClient.BACKEND_PROPERTY, "http://127.0.0.1:" + broken.getAddress().getPort());
        // The seven-digit number passes the local check and reaches the server, whose 500 gives
        // the send-failed toast.
        assertEquals("发送验证失败了，请稍后重试", click(R.id.txv_get_verify_code));
        broken.stop(0); // now nothing answers: a network failure, which must not crash the app
        // reset clears the toasts so the count below shows the network failure toasted exactly
        // once.
        ShadowToast.reset();
        assertEquals("请求发送失败", click(R.id.txv_get_verify_code));
        assertEquals(1, ShadowToast.shownToastCount());
        System.setProperty(HttpClient.BACKEND_PROPERTY, backend);
        // With the backend restored, the same seven-digit number gets the server's format-error
        // message.
        assertEquals("手机号格式不正确", click(R.id.txv_get_verify_code));
    }
}
