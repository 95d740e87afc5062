/*
 * Checks HomePageActivity's avatar, its four entries and its update popup. open() grants storage
 * write permission and builds the activity, settling before and after. click() taps a view and
 * returns the Intent the activity started, so null means nothing was launched. The update test
 * drives ZygoteVM's client-info request against releases published on the server. It then advances
 * the main looper two seconds to see whether an update popup appears.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.vm.UserInfoModel;
import com.albeno.zjzmlp.vm.ZygoteVM;

import java.time.Duration;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The home page's avatar, its four entries behind the login check, and the forced update. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomePageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The permission is granted and settled before the activity is built, so its setup already
     * finds it held.
     */
    private HomePageActivity open() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestRunner.settle();
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        AppTestRunner.settle();
        return home;
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so each call sees only what this click
     * started, or null.
     */
    private Intent click(HomePageActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirScreensWhenLoggedIn() throws Exception {
        HomePageActivity home = open();
        assertEquals(SizeSelectActivity.class.getName(), click(home, R.id.ll_make_id_photo).getComponent().getClassName());
        assertEquals(Intent.ACTION_PICK, click(home, R.id.ll_local_pic).getAction());
        assertEquals(MyPicActivity.class.getName(), click(home, R.id.ll_my_pic).getComponent().getClassName());
        assertEquals(OrderListActivity.class.getName(), click(home, R.id.rl_my_order).getComponent().getClassName());
    }

    @Test
    public void loggedOutEntriesStartTheAutoLogin() throws Exception {
        HomePageActivity home = open();
        // Each round logs out again because the previous round's click ended in a successful
        // auto-login, as the last assertion of the round shows.
        for (int id : new int[] {R.id.ll_make_id_photo, R.id.ll_local_pic, R.id.ll_my_pic, R.id.rl_my_order}) {
            UserInfoModel.getInstance().logout();
            AppTestRunner.settle();
            assertNull(click(home, id));
            assertEquals("正在尝试自动登录，请稍后重试", ShadowToast.getTextOfLatestToast());
            AppTestRunner.settle();
            assertTrue(UserInfoModel.getInstance().isLoggedIn());
        }
    }

    @Test
    public void avatarIsRoundOrTheDefaultIcon() throws Exception {
        ImageView icon = open().findViewById(R.id.igv_user_icon);
        // Before any user info with an avatar is saved, the icon is the drawable created from the
        // default mipmap.
        assertEquals(R.mipmap.ic_user_icon_default, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A WeChat auth code for "ann" is issued by the server. It is exchanged through the app's
        // own OkHttp client for the openid that the avatar URL path is built from.
        String url = "https://api.weixin.qq.com/sns/oauth2/access_token?grant_type=authorization_code&code="
                + AppTestRunner.server.wxAuthCode("ann");
        String json = HttpClient.getInstance().getClient().newCall(new Request.Builder().url(url).build()).execute().body().string();
        String avatar = "https://api.weixin.qq.com/files/avatar/" + new JSONObject(json).getString("openid") + ".png";
        UserInfoModel.getInstance().saveUserInfo("wx", "", "t", "", "", "ann", avatar, "Bearer", "1", "ann");
        // Up to 100 settles, until the avatar load replaces the default drawable with a
        // BitmapDrawable.
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            AppTestRunner.settle();
        }
        Bitmap round = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        // Alpha is the top byte of the ARGB pixel. It is 0 at the corner, outside the circle, and
        // 255 at the centre, which shows the bitmap was cut round.
        assertEquals(0, round.getPixel(0, 0) >>> 24);
        assertEquals(255, round.getPixel(round.getWidth() / 2, round.getHeight() / 2) >>> 24);
    }

    /**
     * Settles, then advances the main looper two seconds so a delayed popup gets shown. It then
     * compares the update text of the latest popup with the expected text, where null expects no
     * popup, and returns that popup.
     */
    private PopupWindow dialogAfterTwoSeconds(String text) throws Exception {
        AppTestRunner.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertEquals(text, popup == null ? null : ((TextView) popup.getContentView().findViewById(R.id.txv_update_content)).getText());
        return popup;
    }

    @Test
    public void forcedUpdateOpensUpdateDialog() throws Exception {
        open();
        // With the last argument 0 no dialog is expected; the release published below with 1
        // brings one.
        AppTestRunner.server.publishRelease(2, "可选更新", 0);
        ZygoteVM.getInstance().requestClientInfo(); // arrives while the home page is shown
        dialogAfterTwoSeconds(null);
        AppTestRunner.server.publishRelease(2, "必须更新", 1);
        ZygoteVM.getInstance().requestClientInfo();
        PopupWindow first = dialogAfterTwoSeconds("必须更新");
        open(); // and on coming back to the home page
        // Reopening the home page shows a new popup with the same text, not the first instance
        // again.
        assertNotSame(first, dialogAfterTwoSeconds("必须更新"));
    }
}
