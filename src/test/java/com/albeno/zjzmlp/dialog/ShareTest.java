/*
 * Drives the invite popup from the user center and records what each share path hands to the
 * third-party SDKs. The QQ side is shadowed on an instrumented Tencent class, and WeChat's API
 * object is swapped through reflection for a proxy. Both append to the shared sent list, so its
 * order follows the click order: WeChat session, moments, QQ, Qzone.
 */
package com.albeno.zjzmlp.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.*;

import com.albeno.zjzmlp.*;
import com.albeno.zjzmlp.login.WeChatLoginManager;
import com.albeno.zjzmlp.page.UserCenterActivity;
import com.tencent.mm.opensdk.modelmsg.*;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.*;

import java.lang.reflect.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

/** "Invite friends" shares a webpage to WeChat (session, moments), QQ and Qzone. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShareTest.QQ.class, instrumentedPackages = "com.tencent.tauth")
public class ShareTest {
    /**
     * Static so both the shadow, whose instances Robolectric creates, and the proxy can reach it.
     * It is never cleared, which suits a class with one test.
     */
    static final List<Object> sent = new ArrayList<>();

    /** Plays the QQ app. */
    @Implements(Tencent.class)
    public static class QQ {
        @Implementation
        protected void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
            sent.add(activity + " QQ " + params.get("targetUrl"));
        }

        @Implementation
        protected void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
            sent.add(activity + " Qzone " + params.get("imageUrl"));
        }
    }

    @Test
    public void sharesToWeChatAndQQ() throws Exception {
        // Lets requests started at launch finish before the page is built.
        AppTestRunner.settle();
        // Plays the WeChat app (Robolectric cannot instrument the SDK's BaseWXApiImplV10)
        Field api = WeChatLoginManager.class.getDeclaredField("wxApi");
        api.setAccessible(true);
        // Each proxied call records its first argument and returns true, which serves as sendReq's
        // boolean answer.
        api.set(WeChatLoginManager.getInstance(), Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[]{IWXAPI.class}, (proxy, method, args) -> sent.add(args[0])));
        Activity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.horizontal_item_list_view)).getChildAt(1).performClick();
        AppTestRunner.settle();
        // Each click searches the windows again, topmost first, for its share target.
        for (int id : new int[]{R.id.rl_share_wx, R.id.rl_share_moments, R.id.rl_share_qq, R.id.rl_share_qzone}) {
            Popups.find(activity, id).performClick();
        }
        AppTestRunner.settle();
        // Scenes 0 and 1 are WeChat's session and timeline targets. Each request must pass the
        // SDK's own checkArgs and carry the logo as its thumbnail, compared pixel by pixel with
        // sameAs.
        for (int scene = 0; scene < 2; scene++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(scene);
            assertEquals(scene, req.scene);
            assertTrue(req.checkArgs());
            assertEquals("https://download.example", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertTrue(BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length)
                    .sameAs(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_logo)));
        }
        // QQ and Qzone entries are strings that begin with the activity, so the user center itself
        // must be the sharer.
        assertEquals(activity + " QQ https://download.example", sent.get(2));
        assertEquals(activity + " Qzone [https://download.example]", sent.get(3));
    }
}
