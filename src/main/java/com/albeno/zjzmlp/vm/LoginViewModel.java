package com.albeno.zjzmlp.vm;

import android.arch.lifecycle.m;
import android.arch.lifecycle.r;
import android.text.TextUtils;

import c.aa;
import c.e;
import c.y;
import c.z;

import com.b.a.f;
import com.b.a.g;
import com.albeno.zjzmlp.model.VerifyCodeResponse;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the login SMS code request and publishes every outcome as a VerifyCodeResponse through
 * verifyCodeLiveData.
 */
public class LoginViewModel extends r {

    public m<VerifyCodeResponse> verifyCodeLiveData = new m<>();

    private f gson = new g().a().b();

    public void requestVerifyCode(String phone) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tel", phone);
            jsonObject.put("type", "login");
            jsonObject.put("channel", AppInfo.getInstance().getChannel());
            jsonObject.put("phone_id", AppStartup.getPhoneId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        z body = z.a(HttpClient.JSON, jsonObject.toString());
        y request = HttpClient.getInstance().buildPost("https://api.idphoto.example/api/send/sms", body);
        HttpClient.getInstance().getClient().a(request).a(new c.f() {
            @Override
            public void a(e call, aa response) {
                String toString = response.f().d();
                Logger.info("LoginViewModel_", "Message:" + response.c() + ",code:" + response.b()
                        + ",toString:" + toString);
                // Only 200 from response.b() counts as success. Any other value goes to the error
                // branch.
                if (response.b() == 200) {
                    final VerifyCodeResponse codeResponse = new VerifyCodeResponse();
                    // If the body is not JSON, ret, message and wait keep their VerifyCodeResponse
                    // defaults, and the object is still published.
                    try {
                        JSONObject responseJson = new JSONObject(toString);
                        codeResponse.ret = 0;
                        codeResponse.message = responseJson.optString("message");
                        codeResponse.wait = responseJson.optInt("wait");
                    } catch (JSONException e) {
                        Logger.info("LoginViewModel_", "requestVerifyCode onResponse error:" + e.getMessage());
                    }
                    MainThreadExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            verifyCodeLiveData.a(codeResponse);
                        }
                    });
                } else {
                    // The error branch reuses the object already held by verifyCodeLiveData, so
                    // fields not set below keep their earlier values.
                    VerifyCodeResponse lastCodeResponse = verifyCodeLiveData.a();
                    if (lastCodeResponse == null) {
                        lastCodeResponse = new VerifyCodeResponse();
                    }
                    lastCodeResponse.ret = -1;
                    try {
                        // The message comes from errors.tel[0]. A missing "errors" object or "tel"
                        // array throws, and the catch below swallows it.
                        JSONObject jsonObject = new JSONObject(toString).optJSONObject("errors");
                        lastCodeResponse.errorMsg = jsonObject.optJSONArray("tel").get(0).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception ignored) {
                    }
                    // Any path that left errorMsg empty gets the fixed fallback text.
                    if (TextUtils.isEmpty(lastCodeResponse.errorMsg)) {
                        lastCodeResponse.errorMsg = "发送验证失败了，请稍后重试";
                    }

                    final VerifyCodeResponse codeResponse = lastCodeResponse;
                    MainThreadExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            verifyCodeLiveData.a(codeResponse);
                        }
                    });
                }
            }

            @Override
            public void a(e call, IOException e) {
                // A network failure sets message rather than errorMsg, with ret -1 as in the
                // non-200 branch.
                VerifyCodeResponse lastCodeResponse = verifyCodeLiveData.a();
                if (lastCodeResponse == null) {
                    lastCodeResponse = new VerifyCodeResponse();
                }
                lastCodeResponse.ret = -1;
                lastCodeResponse.message = "请求发送失败";
                verifyCodeLiveData.a(lastCodeResponse);
            }
        });
    }
}
