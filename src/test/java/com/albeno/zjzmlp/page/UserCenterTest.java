/*
 * Opens UserCenterActivity after the auto login and clicks its menu entries in turn, checking the
 * page or link each starts and the toast when there is no update. It then saves a new nickname and
 * avatar through UserInfoModel and waits for the page to show them. Finally it logs out through
 * the confirm dialog and checks the stored user info and the shown name and avatar are cleared.
 * Once logged out, the logout entry opens no dialog and the avatar opens the login page.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.*;
import android.widget.*;

import com.albeno.zjzmlp.*;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.vm.UserInfoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

/** The user center shows the user, opens each menu entry, and logs out through LogoutDialog. */
@RunWith(AppTestRunner.class)
public class UserCenterTest {
    /**
     * The page under test; the helpers read its views.
     */
    private Activity activity;

    /**
     * Clicks a menu entry by position and settles so its work ends before checks.
     */
    private void click(int item) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.horizontal_item_list_view)).getChildAt(item).performClick();
        AppTestRunner.settle();
    }

    private String nickname() {
        return ((TextView) activity.findViewById(R.id.txv_nick_name)).getText().toString();
    }

    /**
     * True only when the avatar is a bitmap not created from the default big icon.
     */
    private boolean avatar() {
        ImageView view = activity.findViewById(R.id.img_head_portrait);
        return view.getDrawable() instanceof BitmapDrawable
                && shadowOf(view.getDrawable()).getCreatedFromResId() != R.mipmap.ic_user_icon_default_big;
    }

    /**
     * Class name of the started page, or its data URI when the intent has no component, as for the
     * chat link.
     */
    private String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    @Test
    public void showsUserOpensMenuAndLogsOut() throws Exception {
        AppTestRunner.settle();
        activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // Entry 0 opens the order list.
        click(0);
        assertEquals(OrderListActivity.class.getName(), nextStarted());
        // 1, and 5 with an update: ShareTest, UpdateTest
        click(2);
        // Entry 2 starts an intent with a QQ chat URI.
        assertTrue(nextStarted().startsWith("mqqwpa://im/chat"));
        click(3);
        assertEquals(AboutUsActivity.class.getName(), nextStarted());
        click(4);
        assertEquals(FeedbackActivity.class.getName(), nextStarted());
        // With no update available, entry 5 only shows a toast.
        click(5); // no update
        assertEquals("\u60a8\u5df2\u66f4\u65b0\u5230\u6700\u65b0\u7248", ShadowToast.getTextOfLatestToast());

        assertTrue(nickname().startsWith("用户")); // the auto login's account has no nickname

        // Saves a wx user with a nickname and an android.resource avatar from the app icon,
        // keeping the current token; settling repeats up to 100 times until the avatar loads.
        String icon = "android.resource://com.albeno.zjzmlp/" + R.mipmap.ic_logo;
        UserInfoModel model = UserInfoModel.getInstance();
        model.saveUserInfo("wx", "", model.getAccessToken(), "", "", "小明", icon, model.getTokenType(), "", "");
        for (int i = 0; i < 100 && !avatar(); i++) {
            AppTestRunner.settle();
        }
        assertEquals("小明", nickname());
        assertTrue(avatar());

        // While logged in, entry 6 opens the confirm dialog; confirming logs out, drops the
        // nickname from the stored user info and resets the name and avatar.
        click(6);
        Popups.find(activity, R.id.txv_confirm).performClick();
        AppTestRunner.settle();
        assertFalse(model.isLoggedIn());
        assertFalse(KeyValueStore.getInstance().getString("KEY_USER_INFO").contains("小明"));
        assertEquals(activity.getString(R.string.not_login), nickname());
        assertFalse(avatar());

        click(6); // logged out: no dialog, and the avatar opens the login
        assertNull(Popups.find(activity, R.id.txv_confirm));
        activity.findViewById(R.id.img_head_portrait).performClick();
        assertEquals(CommonLoginActivity.class.getName(), nextStarted());
    }
}
