/*
 * Drives FeedbackActivity through three taps of the same send view, reading the latest toast and
 * whether the activity is finishing after each one. The first tap has empty fields. The second has
 * the backend property pointed at a port with no listener. The third has the backend restored.
 * Only the last tap closes the activity and reaches the server.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.albeno.zjzmlp.*;
import com.albeno.zjzmlp.net.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Feedback refuses empty content; a sent one shows the server's message and closes. */
@RunWith(AppTestRunner.class)
public class FeedbackTest {
    @Test
    public void refusesEmptyThenSends() throws Exception {
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        View send = activity.findViewById(R.id.txv_commit_feedback);
        send.performClick();
        // The tap's handling and its toast are settled onto the main thread before the assertions
        // read them.
        AppTestRunner.settle();
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.edt_feedback)).setText("希望多些尺寸");
        ((EditText) activity.findViewById(R.id.edt_contact_info)).setText("13800000000");
        // setProperty returns the previous value, which is kept so the backend can be restored.
        // Port 1 on loopback has no listener, so the send fails at the network level and the
        // activity stays open.
        String backend = System.setProperty(HttpClient.BACKEND_PROPERTY, "http://127.0.0.1:1"); // offline
        send.performClick();
        AppTestRunner.settle();
        assertEquals("反馈失败", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The same EditText contents are sent again, now to the restored backend.
        System.setProperty(HttpClient.BACKEND_PROPERTY, backend);
        send.performClick();
        AppTestRunner.settle();
        assertEquals("感谢您的反馈，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Only one entry is listed, because the offline attempt never reached the server.
        assertEquals("[希望多些尺寸]", AppTestRunner.server.feedback().toString());
    }
}
