/*
 * Wraps the WeChat Open SDK as one shared manager for OAuth login, web page sharing and payment.
 * login sends an auth request carrying a random state made once per process. onAuthResponse
 * accepts only a successful reply with that same state, then exchanges the code for tokens over
 * HTTP. That callback in turn requests the user profile and passes the nickname and avatar to
 * UserInfoModel. The token fields are shared between those two asynchronous steps, so the profile
 * URL relies on the first reply having set them. weChatPay keeps the caller's PayCallback, which
 * notifyLoginCallback later invokes.
 */
package com.albeno.zjzmlp.login;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.callback.PayCallback;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.BitmapUtil;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.vm.UserInfoModel;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLoginManager {

    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built
     * manager.
     */
    private static volatile WeChatLoginManager instance;
    private IWXAPI wxApi;
    /**
     * Together with openId and refreshToken, set by each HTTP 200 token reply and read by
     * buildUserInfoUrl and the profile callback.
     */
    private String accessToken;
    private String openId;
    private String refreshToken;
    /**
     * Set only by weChatPay and never cleared, so every later notifyLoginCallback reports to the
     * same callback again.
     */
    private PayCallback callback;
    /**
     * Static and random, so a single value serves every auth request in this process; a reply
     * echoing any other state fails checkState.
     */
    private static final String state = UUID.randomUUID().toString();

    /**
     * Registers the app id as soon as the manager is created, so every request sent through wxApi
     * goes out after registration.
     */
    private WeChatLoginManager() {
        wxApi = WXAPIFactory.createWXAPI(IDPhotoApp.instance, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    public static WeChatLoginManager getInstance() {
        if (instance == null) {
            synchronized (WeChatLoginManager.class) {
                if (instance == null) {
                    instance = new WeChatLoginManager();
                }
            }
        }
        return instance;
    }

    /**
     * Compares against the static state, so it is true only for the value login() sent in this
     * process; a null argument gives false.
     */
    private boolean checkState(String state) {
        return this.state.equals(state);
    }

    /**
     * Runs the code-for-token exchange asynchronously on the shared OkHttp client, so the
     * callbacks run off the calling thread.
     */
    private void requestAccessToken(String url) {
        Logger.info("WeChatLogin_", "requestWXAuthInfo:" + url);
        Request request = HttpClient.getInstance().createRequest(url);
        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info("WeChatLogin_", "onFailure:" + call);
                ToastUtil.show("微信登录失败！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;
                try {
                    // Reads the whole body once; a body that is not JSON leaves jsonObject null,
                    // and the response is then dropped after printing the stack trace.
                    jsonObject = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    Logger.info("WeChatLogin_",
                            "Message:" + response.message() + ",code:" + response.code());
                    if (response.code() == 200) {
                        // On an HTTP 200 reply the fields are assigned before the check below, so
                        // a reply without a token still overwrites earlier values with empty
                        // strings.
                        accessToken = jsonObject.optString("access_token");
                        openId = jsonObject.optString("openid");
                        refreshToken = jsonObject.optString("refresh_token");
                        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
                            Logger.warn("WeChatLogin_", "bad wx openid & access token!");
                        } else {
                            // The profile request starts before the tokens are stored, which works
                            // because buildUserInfoUrl reads the fields just assigned rather than
                            // the store.
                            requestUserInfo(buildUserInfoUrl());

                            KeyValueStore.getInstance().putString("KEY_WX_OPEN_ID", openId);
                            KeyValueStore.getInstance().putString("KEY_WX_ACCESS_TOKEN", accessToken);
                            KeyValueStore.getInstance().putString("KEY_WX_REFRESH_ACCESS_TOKEN", refreshToken);
                        }
                    }
                }
            }
        });
    }

    private void requestUserInfo(String url) {
        Logger.info("WeChatLogin_", "requestWXUserInfo:" + url);
        Request request = HttpClient.getInstance().createRequest(url);
        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info("WeChatLogin_", "onFailure:" + call);
                ToastUtil.show("微信登录失败！");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    Logger.info("WeChatLogin_",
                            "Message:" + response.message() + ",code:" + response.code() + ",toString:"
                                    + jsonObject.toString());
                    // Saves provider "wx" with openId as it stands when this reply arrives, plus
                    // the nickname and headimgurl avatar; missing keys become empty strings.
                    if (response.code() == 200) {
                        String nickName = jsonObject.optString("nickname");
                        String iconUrl = jsonObject.optString("headimgurl");
                        UserInfoModel.getInstance()
                                     .saveUserInfo("wx", openId, "", "", "", nickName, iconUrl,
                                             "", "", "");
                    }
                }
            }
        });
    }

    /**
     * The code from the auth response is appended as it is, with no URL encoding.
     */
    private String buildAccessTokenUrl(String code) {
        return "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code="
                + code + "&grant_type=authorization_code";
    }

    private String buildUserInfoUrl() {
        return "https://api.weixin.qq.com/sns/userinfo?access_token=" + accessToken + "&openid="
                + openId;
    }

    /**
     * Appends the current millisecond count to the type, giving "webpage" followed by the digits;
     * a null type gives the digits alone.
     */
    private String generateTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * Sends a link card with the app name as title and the logo as thumbnail; scene chooses the
     * WeChat target and is passed through unchecked.
     */
    public void shareWebpage(int scene) {
        WXWebpageObject webPage = new WXWebpageObject();
        webPage.webpageUrl = "https://download.example";
        WXMediaMessage mediaMessage = new WXMediaMessage(webPage);
        mediaMessage.title = AppInfo.getInstance().getAppName();
        mediaMessage.description = "我发现一个超级好用的证件照拍照工具分享给你 - 各种证件都能拍。";
        Bitmap bitmap = BitmapFactory.decodeResource(IDPhotoApp.instance.getResources(), R.mipmap.ic_logo);

        // 按32kB的大小为“消息缩略图”设置图片
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        // The division is done on integers before the square root: a 1,048,576-byte bitmap gives
        // 32, sqrt 5.66, plus 1, cast to 6; any bitmap under 32 KB gives 1, meaning no reduction.
        opts.inSampleSize = (int) (Math.sqrt(bitmap.getByteCount() / (32 * 1024)) + 1);

        mediaMessage.thumbData = BitmapUtil.bitmapToBytes(bitmap);
        // The full logo is encoded, decoded again with the sample size and re-encoded, and only
        // this second result is kept as the thumbnail.
        mediaMessage.thumbData = BitmapUtil.bitmapToBytes(
                BitmapFactory.decodeByteArray(mediaMessage.thumbData, 0,
                        mediaMessage.thumbData.length, opts));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = generateTransaction("webpage");
        req.message = mediaMessage;
        req.scene = scene;
        wxApi.sendReq(req);
    }

    /**
     * Any non-OK error code, including a user cancel, shows the failure toast; a state mismatch is
     * only logged, and only a matching state starts the token exchange.
     */
    public void onAuthResponse(SendAuth.Resp resp) {
        Logger.info("WeChatLogin_", "handleWeChatLoginRsp");

        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            ToastUtil.show("微信登录失败！");
            return;
        }

        if (!WeChatLoginManager.getInstance()
                               .checkState(resp.state)) {
            Logger.warn("WeChatLogin_", "checkState is false");
        } else{
            requestAccessToken(buildAccessTokenUrl(resp.code));
        }
    }

    /**
     * Copies the order JSON's keys into a PayReq as they are, with missing keys becoming empty
     * strings; input that cannot be parsed is only logged, and then no request is sent and no
     * callback is kept.
     */
    public void weChatPay(String results, PayCallback callback) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(results);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObject == null) {
            Logger.info("WeChatLogin_", "<weChatPay>jsonObject is null");
        }else {
            PayReq request = new PayReq();
            request.appId = jsonObject.optString("appid");
            request.partnerId = jsonObject.optString("partnerid");
            request.prepayId = jsonObject.optString("prepayid");
            request.packageValue = jsonObject.optString("package");
            request.nonceStr = jsonObject.optString("noncestr");
            request.timeStamp = jsonObject.optString("timestamp");
            request.sign = jsonObject.optString("sign");

            Logger.info("WeChatLogin_",
                    "<weChatPay>request.appId==" + request.appId + "\n" +
                            "request.partnerId==" + request.partnerId + "\n" +
                            "request.prepayId==" + request.prepayId + "\n" +
                            "request.packageValue==" + request.packageValue + "\n" +
                            "request.nonceStr==" + request.nonceStr + "\n" +
                            "request.timeStamp==" + request.timeStamp + "\n" +
                            "request.sign==" + request.sign);

            // Stored before sending, so notifyLoginCallback can find the callback once the pay
            // result comes back.
            this.callback = callback;
            wxApi.sendReq(request);
        }
    }

    public IWXAPI getApi() {
        return wxApi;
    }

    /**
     * Asks for the snsapi_userinfo scope with the shared state; the result comes back later
     * through onAuthResponse.
     */
    public void login() {
        Logger.info("WeChatLogin_", "doLogin");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = WeChatLoginManager.state;
        wxApi.sendReq(req);
    }

    /**
     * Reports "wx" to the callback kept by the last weChatPay call; if no payment was ever
     * started, it does nothing.
     */
    public void notifyLoginCallback(){
        if (callback != null){
            callback.onPayResult("wx");
        }
    }
}
