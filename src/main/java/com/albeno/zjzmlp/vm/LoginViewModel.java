/*
 * Sends a login SMS verification-code request and publishes the outcome through
 * verifyCodeLiveData. requestVerifyCode builds a JSON body from the phone number, channel and
 * phone id, then posts it asynchronously with the shared HttpClient. The OkHttp callback runs off
 * the main thread and turns the reply into a VerifyCodeResponse. Every outcome is handed to
 * MainThreadExecutor so that setValue runs on the main thread. ret 0 marks a 200 reply, and ret -1
 * marks an error status or a network failure, with errorMsg holding text for the screen.
 */
package com.albeno.zjzmlp.vm;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.albeno.zjzmlp.model.VerifyCodeResponse;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import okhttp3.Callback;

public class LoginViewModel extends ViewModel {

    /**
     * Observers receive one VerifyCodeResponse per completed request; the value stays null until
     * the first reply or failure arrives.
     */
    public MutableLiveData<VerifyCodeResponse> verifyCodeLiveData = new MutableLiveData<>();

    private Gson gson = new GsonBuilder().serializeNulls().create();

    /**
     * The call is only enqueued here, and the method returns before any reply. If a put throws,
     * the stack trace is printed and the request is still sent with the fields added up to that
     * point.
     */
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
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, jsonObject.toString());
        Request request = HttpClient.getInstance().buildPost("https://api.idphoto.example/api/send/sms", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept in responseText for both the log
                // line and the parsing below.
                String responseText = response.body().string();
                Logger.info("LoginViewModel_", "Message:" + response.message() + ",code:" + response.code()
                        + ",toString:" + responseText);
                // Only 200 from response.code() counts as success. Any other value goes to the error
                // branch.
                if (response.code() == 200) {
                    final VerifyCodeResponse codeResponse = new VerifyCodeResponse();
                    try {
                        // If a 200 body is not valid JSON, the exception is logged and
                        // codeResponse is still published with none of the fields below set.
                        JSONObject responseJson = new JSONObject(responseText);
                        codeResponse.ret = 0;
                        codeResponse.message = responseJson.optString("message");
                        // optInt yields 0 when wait is absent or not numeric.
                        codeResponse.wait = responseJson.optInt("wait");
                    } catch (JSONException e) {
                        Logger.info("LoginViewModel_", "requestVerifyCode onResponse error:" + e.getMessage());
                    }
                    MainThreadExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            verifyCodeLiveData.setValue(codeResponse);
                        }
                    });
                } else {
                    // A new object each time, so no earlier message is kept and the published one
                    // is not changed off the main thread.
                    final VerifyCodeResponse codeResponse = new VerifyCodeResponse();
                    codeResponse.ret = -1;
                    try {
                        // Takes the first entry of errors.tel; for {"errors":{"tel":["x"]}}
                        // errorMsg becomes "x". If errors or tel is missing, the access on null
                        // throws, the catch-all below swallows it, and errorMsg stays empty.
                        JSONObject errors = new JSONObject(responseText).optJSONObject("errors");
                        codeResponse.errorMsg = errors.optJSONArray("tel").get(0).toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception ignored) {
                    }
                    // The fixed fallback covers parse failures and bodies without an errors.tel
                    // entry, so a non-200 status always publishes some text.
                    if (TextUtils.isEmpty(codeResponse.errorMsg)) {
                        codeResponse.errorMsg = "发送验证失败了，请稍后重试";
                    }
                    MainThreadExecutor.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            verifyCodeLiveData.setValue(codeResponse);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure sets errorMsg, which the screen shows, with ret -1 as in the
                // non-200 branch.
                VerifyCodeResponse lastCodeResponse = verifyCodeLiveData.getValue();
                // Reuses the last published response when there is one, so message and wait from
                // an earlier reply stay on it and only ret and errorMsg are overwritten.
                if (lastCodeResponse == null) {
                    lastCodeResponse = new VerifyCodeResponse();
                }
                lastCodeResponse.ret = -1;
                lastCodeResponse.errorMsg = "请求发送失败";
                final VerifyCodeResponse codeResponse = lastCodeResponse;
                MainThreadExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        verifyCodeLiveData.setValue(codeResponse);
                    }
                });
            }
        });
    }
}
