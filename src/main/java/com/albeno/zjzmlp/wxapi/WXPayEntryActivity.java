/*
 * Short-lived activity that receives the WeChat SDK's payment result intent, passes it to the
 * shared API with this activity as the handler, and then finishes. onResp checks the response
 * type. For pay responses it logs the error code and calls the login manager's callback; responses
 * of other types are only logged.
 */
package com.albeno.zjzmlp.wxapi;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.login.WeChatLoginManager;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeChatLoginManager.getInstance().getApi().handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.debug("WXPayEntryActivity_", "onReq:" + baseReq);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // WeChat Pay.
        Logger.debug("WXPayEntryActivity_", "onResponse:" + baseResp);
        //启动微信支付的response
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode is logged but not checked, so success, cancel and failure all lead to the
            // same notifyLoginCallback call.
            Logger.info("WXPayEntryActivity_", "onPayFinish,errCode=" + baseResp.errCode);
            WeChatLoginManager.getInstance().notifyLoginCallback();
        }
    }
}
