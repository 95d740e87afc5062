/*
 * Handles two kinds of login: phone number with verification code, and third-party (WeChat or QQ)
 * login completed by a backend quick login. Tapping "get code" asks LoginViewModel for a code. A
 * successful reply from its LiveData starts a background countdown that swaps the countdown text
 * and the get-code button on the main thread. Tapping done posts the phone and code to the token
 * endpoint. Third-party profiles arrive through UserInfoModel's LiveData and trigger doFastLogin.
 * Both login paths show the loading overlay, save the returned token through UserInfoModel and
 * close the page on success.
 */
package com.albeno.zjzmlp.page;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.tencent.tauth.Tencent;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.login.QQLoginManager;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.login.WeChatLoginManager;
import com.albeno.zjzmlp.model.ClientInfo;
import com.albeno.zjzmlp.model.VerifyCodeResponse;
import com.albeno.zjzmlp.vm.LoginViewModel;
import com.albeno.zjzmlp.vm.UserInfoModel;
import com.albeno.zjzmlp.vm.ZygoteVM;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonLoginActivity extends BaseActivity {
    private EditText phoneEdit;
    private EditText verifyCodeEdit;
    private RelativeLayout loadingView;
    private TextView verifyCodeCountDownView, getVerifyCodeView, doneView;
    /**
     * Format string loaded in initObservers and filled with the seconds remaining on each
     * countdown tick.
     */
    private String countDownFormat;
    private LoginViewModel loginViewModel;
    private View wechatLoginView, qqLoginView;

    /**
     * Guards against a second countdown thread. It is set when a countdown starts and cleared by
     * the background task only after its last tick.
     */
    private boolean countDownRunning = false; // 是否正在倒计时

    // 开始验证码倒计时
    private void startVerifyCountDown(int initValue) {
        // The countdown length comes from the verify-code response's wait field, in seconds.
        Logger.d("CommonLoginActivity_", "getVerifyCodeCountDownBegin:initValue" + initValue + ",mCountDownRunning:" + countDownRunning);
        // A call made while a countdown is running is ignored, so a repeated code response does
        // not start a second loop that writes to the same views.
        if (!countDownRunning) {
            countDownRunning = true;
            Runnable countDownTask = new Runnable() {
                @Override
                public void run() {
                    // With initValue 3 the loop posts 2, 1 and 0, about one second apart. With
                    // initValue 0 or less it posts nothing and the flag is cleared at once.
                    for (int i = initValue; i > 0; i--) {
                        // The value shown is one less than the loop counter, so the last pass
                        // shows 0, which hides the countdown and shows the get-code button again.
                        final int remaining = i - 1;
                        // The loop runs on the background executor, so every view change is posted
                        // to the main thread.
                        MainThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                verifyCodeCountDownView.setText(String.format(countDownFormat, remaining));
                                if (remaining > 0) {
                                    verifyCodeCountDownView.setVisibility(View.VISIBLE);
                                    getVerifyCodeView.setVisibility(View.INVISIBLE);
                                } else {
                                    verifyCodeCountDownView.setVisibility(View.INVISIBLE);
                                    getVerifyCodeView.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                        try {
                            // The sleep paces the ticks at one second. An interruption is only
                            // printed and the loop goes on to the next tick.
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared after the final sleep, so a new countdown can start only about
                    // initValue seconds after this one began.
                    countDownRunning = false;
                }
            };
            BackgroundExecutor.getInstance().execute(countDownTask);
        }
    }

    /**
     * 第三方登录后，后台快登
     */
    private void doFastLogin(final UserInfo userInfo) {
        // Client credentials are needed for the request body. If checkClientInfo(false) fails, the
        // method toasts and returns before any request is made.
        if (!ZygoteVM.getInstance().checkClientInfo(false)) {
            ToastUtil.show(CommonLoginActivity.this, "连接App后台失败，请稍后重试");
            return;
        }
        Logger.d("CommonLoginActivity_", "[doFastLogin]" + userInfo.toString());
        ClientInfo clientInfo = ZygoteVM.getInstance().getClientInfo();
        final JSONObject body = new JSONObject();

        try {
            // Sends the third-party identity and profile together with the client credentials, the
            // device phone id and the app channel. A JSONException is only printed, and the body
            // goes out with whatever fields were added before it.
            body.put("type", userInfo.loginType);
            body.put("client_id", clientInfo.clientId);
            body.put("client_secret", clientInfo.clientSecret);
            body.put("openid", userInfo.openId);
            body.put("phone_id", AppStartup.getPhoneId());
            body.put("nickname", userInfo.nickname);
            body.put("avatar_url", userInfo.avatarUrl);
            body.put("channel", AppInfo.getInstance().getChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The overlay is shown before the request, and each callback path below hides it again.
        showLoading();
        HttpClient.getInstance().postJson("https://api.idphoto.example/api/fastLogin", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("CommonLoginActivity_", "doFastLogin onFailure:" + call);
                hideLoading();
                ToastUtil.show("登录失败了，请稍后重试！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;
                try {
                    // A body that is not JSON leaves jsonObject null, which the check below treats
                    // as a failed login.
                    jsonObject = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("CommonLoginActivity_", "doFastLogin onResponse:" + response.code());
                // Success needs both HTTP 200 and a parsed body. Fields missing from the reply
                // become empty strings through optString.
                if (response.code() == 200 && jsonObject != null) {
                    String tokenType = jsonObject.optString("token_type");
                    String expiresIn = jsonObject.optString("expires_in");
                    String accessToken = jsonObject.optString("access_token");
                    String userId = jsonObject.optString("id");
                    // Nickname and avatar come from the third-party profile, not the server. The
                    // server's username field is saved as the phone number.
                    String nickname = userInfo.nickname;
                    String phoneNumber = jsonObject.optString("username");
                    String avatarUrl = userInfo.avatarUrl;
                    // No refresh token is stored for quick login, unlike the phone-number path.
                    UserInfoModel.getInstance().saveUserInfo(userInfo.loginType, "", accessToken, "", expiresIn,
                            nickname, avatarUrl, tokenType, userId, phoneNumber);
                    ToastUtil.show("登录成功");
                    finish();
                } else {
                    ToastUtil.show("登录失败了，请稍后重试！");
                }
                hideLoading();
            }
        });
    }

    /**
     * 手机号快登接口
     */
    private void doPhoneNumberLogin(final String phone, final String verifyCode) {
        if (!ZygoteVM.getInstance().checkClientInfo(false)) {
            ToastUtil.show(CommonLoginActivity.this, "连接App后台失败，请稍后重试");
            return;
        }
        ClientInfo clientInfo = ZygoteVM.getInstance().getClientInfo();
        final JSONObject body = new JSONObject();

        try {
            // Uses the OAuth password grant: the phone number is the username, the verification
            // code is the password, and the scope is "*".
            body.put("grant_type", "password");
            body.put("client_id", clientInfo.clientId);
            body.put("client_secret", clientInfo.clientSecret);
            body.put("username", phone);
            body.put("password", verifyCode);
            body.put("scope", "*");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showLoading();
        HttpClient.getInstance().postJson("https://api.idphoto.example/oauth/token", body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e("CommonLoginActivity_", "doPhoneNumberLogin onFailure:" + call);
                // A network failure here only hides the overlay and shows no toast.
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("CommonLoginActivity_", "doPhoneNumberLogin onResponse:" + response.code());
                if (response.code() == 200 && jsonObject != null) {
                    String tokenType = jsonObject.optString("token_type");
                    String expiresIn = jsonObject.optString("expires_in");
                    String accessToken = jsonObject.optString("access_token");
                    String refreshToken = jsonObject.optString("refresh_token");
                    // Saved with login type "phone", the refresh token and the typed phone number.
                    // Nickname, avatar and user id are left empty.
                    UserInfoModel.getInstance().saveUserInfo("phone", "", accessToken, refreshToken, expiresIn,
                            "", "", tokenType, "", phone);
                    ToastUtil.show("登录成功");
                    finish();
                } else {
                    ToastUtil.show("登录失败了，请稍后重试！");
                }
                hideLoading();
            }
        });
    }

    /**
     * Finds the views and wires the click handlers. The two third-party buttons hand off to their
     * login managers instead of making requests here.
     */
    private void initViews() {
        phoneEdit = findViewById(R.id.edt_phone_number);
        verifyCodeEdit = findViewById(R.id.edt_verify_code);
        getVerifyCodeView = findViewById(R.id.txv_get_verify_code);
        getVerifyCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGetVerifyCodeClick();
            }
        });

        verifyCodeCountDownView = findViewById(R.id.txv_verify_code_cd);

        doneView = findViewById(R.id.txv_done);
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });

        wechatLoginView = findViewById(R.id.txv_wechat_login);
        wechatLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeChatLoginManager.getInstance().login();
            }
        });

        qqLoginView = findViewById(R.id.txv_qq_login);
        qqLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // QQ login is given this activity, and onActivityResult below forwards its result
                // to the QQ login listener.
                QQLoginManager.getInstance().login(CommonLoginActivity.this);
            }
        });

        loadingView = findViewById(R.id.rl_loading);
    }

    private void initObservers() {
        // Loaded here, before any verify-code response can start a countdown that formats with it.
        countDownFormat = getString(R.string.get_verify_code_cd);
        // The ViewModel is scoped to this activity. onGetVerifyCodeClick uses it, so this must run
        // before a click can reach that handler.
        loginViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
        loginViewModel.verifyCodeLiveData.observe(this, new Observer<VerifyCodeResponse>() {
            @Override
            public void onChanged(VerifyCodeResponse verifyCodeResponse) {
                // ret 0 means the code was sent. Any other value shows the server's errorMsg, and
                // no countdown starts.
                if (verifyCodeResponse.ret == 0) {
                    ToastUtil.show(CommonLoginActivity.this, "验证码已发送到您手机");
                    startVerifyCountDown(verifyCodeResponse.wait); // 开始倒计时
                } else {
                    ToastUtil.show(CommonLoginActivity.this, verifyCodeResponse.errorMsg);
                }
            }
        });

        UserInfoModel.getInstance().getUserInfoLiveData().observe(this, new Observer<UserInfo>() {
            @Override
            public void onChanged(UserInfo userInfo) {
                // Quick login needs openId, nickname and avatar URL. A profile missing any of them
                // is logged and ignored.
                if (TextUtils.isEmpty(userInfo.openId) || TextUtils.isEmpty(userInfo.nickname) || TextUtils.isEmpty(userInfo.avatarUrl)) {
                    Logger.e("CommonLoginActivity_", "用户信息不全:" + userInfo.toString());
                    return;
                }

                // LiveData hands its current value to a new observer, so this check keeps an
                // already stored login from starting another quick login.
                if (UserInfoModel.getInstance().isLoggedIn()) {
                    Logger.e("CommonLoginActivity_", "已经处于登录状态");
                } else {
                    doFastLogin(userInfo); // 快登
                }
            }
        });
    }

    private void onLoginClick() {
        // Each getter shows its own toast when empty. The code is read only after the phone
        // passes, so the user sees at most one toast per tap.
        String phoneNumber = getPhoneNumber();
        if (!TextUtils.isEmpty(phoneNumber)) {
            String verifyCode = getVerifyCode();
            if (!TextUtils.isEmpty(verifyCode)) {
                doPhoneNumberLogin(phoneNumber, verifyCode);
            }
        }
    }

    private void showLoading() {
        // Posted to the main thread so the network callbacks can call it too.
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

    private void onGetVerifyCodeClick() {
        String phoneNumber = getPhoneNumber();
        // An empty phone was already reported by getPhoneNumber, so no code request is made.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Logger.d("CommonLoginActivity_", "[onGetVerifyCodeClick] begin get verify code, phone number is " + phoneNumber);
            loginViewModel.requestVerifyCode(phoneNumber);
        }
    }

    private String getPhoneNumber() {
        // Trimmed, so a phone field holding only spaces counts as empty and returns "".
        String phoneNumber = ("" + phoneEdit.getText()).trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.show(this, "请先填写正确的手机号码");
            phoneNumber = "";
        }
        return phoneNumber;
    }

    private String getVerifyCode() {
        // Trimmed like the phone number; an empty result shows the hint and returns "".
        String verifyCode = ("" + verifyCodeEdit.getText()).trim();
        if (TextUtils.isEmpty(verifyCode)) {
            ToastUtil.show(this, "请填写验证码！");
            verifyCode = "";
        }

        return verifyCode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ 登录回调的请求码
        if (requestCode == 11101 ||
                requestCode == 10102) {
            // Only the two listed request codes reach the QQ login listener; all other results go
            // only to the superclass.
            Tencent.onActivityResultData(requestCode, resultCode, data, QQLoginManager.getInstance().getLoginListener());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initViews, because its findViewById calls depend on
        // it.
        setContentView(R.layout.activity_common_login);

        initViews();
        initObservers();
    }
}
