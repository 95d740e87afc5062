/*
 * Shared steps for the pay tests. openBuyPage uploads a generated JPEG through PhotoApi, builds
 * the make result and selected photo from the answer, and opens MakeIdPhotoActivity with them.
 * payWindow taps an entry and returns the popup's content view. waitPolls sleeps out an order's
 * polls. wxAnswer and wxPayAnswer deliver a WeChat response to the app's entry activity through
 * the SDK's own message path.
 */
package com.albeno.zjzmlp.page;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.model.IDPhoto;
import com.albeno.zjzmlp.model.IDPhotoMakeResult;
import com.albeno.zjzmlp.vm.PhotoApi;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;
import com.albeno.zjzmlp.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;

import javax.imageio.ImageIO;


import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the order tests share: the buy page of a photo the logged-in user made, and WeChat's pay answer. */
final class OrderSteps {
    /** Logs in, makes a photo of spec 1 through the app's PhotoApi and opens the buy page with it. */
    static MakeIdPhotoActivity openBuyPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted and settled before the upload and before the activity is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestRunner.settle();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 90x120 RGB image, encoded as JPEG and then Base64, serves as the upload.
        ImageIO.write(new BufferedImage(90, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String pic = Base64.getEncoder().encodeToString(jpeg.toByteArray());
        JSONObject made = Orders.call(cb -> PhotoApi.getInstance().uploadPhoto(pic, "1", cb));
        IDPhotoMakeResult result = new IDPhotoMakeResult();
        result.picId = made.getString("pic_id");
        result.hasPrintVersion = true;
        result.photoList = new ArrayList<>();
        IDPhoto photo = new IDPhoto();
        photo.index = 1;
        // The selected photo takes the url at index 1 of the answer's wm array, matching
        // photo.index 1.
        photo.url = made.getJSONArray("wm").getJSONObject(1).getString("url");
        Intent intent = new Intent(app, MakeIdPhotoActivity.class).putExtra("KEY_MAKE_RESULT", result)
                .putExtra("KEY_SELECTED_ID_PHOTO", photo)
                .putExtra("KEY_PHOTO_FORMAT", PhotoFormatViewModel.getInstance().findById("1"));
        return Robolectric.buildActivity(MakeIdPhotoActivity.class, intent).setup().get();
    }

    /** Taps a view and gives the pay window it opened. */
    static View payWindow(View entry) {
        entry.performClick();
        // The tap must have opened a popup; the latest popup's content view is returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Lets an order poll run out: four queries a second apart. */
    static void waitPolls() throws InterruptedException {
        // Five rounds of settle plus a one-second sleep, about five seconds, outlast four queries
        // a second apart. The final settle delivers the last result.
        for (int i = 0; i < 5; i++) {
            AppTestRunner.settle();
            Thread.sleep(1000);
        }
        AppTestRunner.settle();
    }

    /** Plays WeChat's app: its answer comes to the app's entry activity the way WeChat sends it. */
    static void wxAnswer(BaseResp resp, Class<? extends Activity> entry) {
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        // The response is written into the bundle with the token key, and sendresp is set as the
        // content, the fields of an SDK response message.
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.targetPkgName = app.getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        // send starts the target activity by Intent, which Robolectric only records. The recorded
        // Intent is taken and built into the entry activity, whose setup receives the answer.
        MMessageActV2.send(app, args);
        Robolectric.buildActivity(entry, shadowOf(app).getNextStartedActivity()).setup();
    }

    /**
     * A PayResp with only errCode set, delivered to WXPayEntryActivity.
     */
    static void wxPayAnswer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        wxAnswer(resp, WXPayEntryActivity.class);
    }
}
