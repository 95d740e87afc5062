/*
 * Opens the about page and checks the version label, the long-press debug toast and the protocol
 * popup. The expected version string is built once and used for both the label and the toast.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.albeno.zjzmlp.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** About us shows the package's "versionName_versionCode", debug info on a long press, and the protocol. */
@RunWith(AppTestRunner.class)
public class AboutUsTest {
    @Test
    public void showsVersionDebugInfoAndProtocol() throws Exception {
        Activity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String version = "1.0.0_1";
        TextView versionView = activity.findViewById(R.id.txv_version_info);
        assertEquals("版本信息：" + version, versionView.getText().toString());

        // performLongClick returns true only when a listener consumed the press.
        assertTrue(versionView.performLongClick());
        AppTestRunner.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("package:com.albeno.zjzmlp\nversion:" + version + "\n"));

        activity.findViewById(R.id.txv_protocol).performClick();
        AppTestRunner.settle();
        // Popups.find skips the first window, so it returns the popup's text view rather than the
        // page's link with the same id.
        TextView protocol = (TextView) Popups.find(activity, R.id.txv_protocol);
        assertEquals(activity.getString(R.string.protocol_content), protocol.getText().toString());
    }
}
