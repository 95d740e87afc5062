/*
 * Drives WeChat login from the login page: the click sends an auth request through
 * WeChatLoginManager's SDK handle, which a proxy watches, and answer delivers a SendAuth.Resp to
 * WXEntryActivity as WeChat would. clickWeChatLogin must come first, because it builds the
 * activity the assertions read and yields the state that a genuine answer echoes. The login held
 * before the click is a phone one, and refused or forged answers must leave it in place.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.*;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.login.WeChatLoginManager;
import com.albeno.zjzmlp.vm.UserInfoModel;
import com.albeno.zjzmlp.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** WeChat login, from the auth request through WeChat's answer to the server's fast login. */
@RunWith(AppTestRunner.class)
public class WeChatLoginTest {
    private CommonLoginActivity activity;
    /**
     * Null until sendReq is called; if it stays null, the scope check throws NullPointerException.
     */
    private Object sent;

    /** Clicks the WeChat button, watching what the manager hands to the SDK (which still gets it). */
    private SendAuth.Req clickWeChatLogin() throws Exception {
        AppTestRunner.settle();
        activity = Robolectric.buildActivity(CommonLoginActivity.class).setup().get();
        Field api = WeChatLoginManager.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        IWXAPI sdk = (IWXAPI) api.get(WeChatLoginManager.getInstance());
        // The proxy stays in the singleton afterwards, so a later click in the same process wraps
        // this proxy in another one.
        api.set(WeChatLoginManager.getInstance(), Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                    sent = method.getName().equals("sendReq") ? args[0] : sent;
                    return method.invoke(sdk, args);
                }));
        activity.findViewById(R.id.txv_wechat_login).performClick();
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent).scope);
        return (SendAuth.Req) sent;
    }

    /** WeChat answers the way its app does: an intent to the app's WXEntryActivity. */
    private void answer(int errCode, String code, String state) throws Exception {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        OrderSteps.wxAnswer(resp, WXEntryActivity.class);
        AppTestRunner.settle();
    }

    @Test
    public void weChatAnswerLogsInThroughTheServer() throws Exception {
        // Arguments run left to right, so the server issues the code before the click, and the
        // state is the captured request's own.
        answer(BaseResp.ErrCode.ERR_OK, AppTestRunner.server.wxAuthCode("小王"), clickWeChatLogin().state);
        UserInfo user = UserInfoModel.getInstance().getUserInfoLiveData().getValue();
        assertEquals("wx", user.loginType);
        assertEquals("小王", user.nickname);
        assertTrue(UserInfoModel.getInstance().isLoggedIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedOrForgedAnswersDoNotLogIn() throws Exception {
        answer(BaseResp.ErrCode.ERR_AUTH_DENIED, null, clickWeChatLogin().state);
        assertEquals("微信登录失败！", ShadowToast.getTextOfLatestToast());
        // A valid code with a state that no request carried must not log in either.
        answer(BaseResp.ErrCode.ERR_OK, AppTestRunner.server.wxAuthCode("小李"), "forged");
        assertEquals("phone", UserInfoModel.getInstance().getUserInfoLiveData().getValue().loginType);
        assertFalse(activity.isFinishing());
    }
}
