/*
 * Short-lived activity that the WeChat SDK opens with its result intent. onCreate passes the
 * intent to the shared API with this activity as the handler, then finishes at once. Only
 * authorization responses go on to the login manager; requests are only logged.
 */
package com.albeno.zjzmlp.wxapi;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.login.WeChatLoginManager;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatLoginManager.getInstance().getApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.debug("WXEntryActivity_", "onReq:" + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // WeChat auth.
        Logger.debug("WXEntryActivity_", "onResponse:" + baseResp);
        // Responses of any other type are logged and then dropped.
        if (baseResp instanceof SendAuth.Resp) {
            WeChatLoginManager.getInstance().onAuthResponse((SendAuth.Resp) baseResp);
        }
    }
}
