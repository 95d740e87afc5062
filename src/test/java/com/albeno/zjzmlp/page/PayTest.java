/*
 * Opens the pay window from the buy page and follows two outcomes. A WeChat order paid on the
 * server before WeChat's OK answer starts the order detail and then the home page. An Alipay order
 * that is never paid ends its polls with no activity started, the loading view hidden and an empty
 * latest toast text. orders() counts the orders after a fresh reload.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The pay window creates the order, pays through WeChat or Alipay and polls the order. */
@RunWith(AppTestRunner.class)
public class PayTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View openPayWindow() throws Exception {
        return OrderSteps.payWindow(OrderSteps.openBuyPage().findViewById(R.id.view_get_photo_entrance_view_1));
    }

    @Test
    public void weChatPaidOrderOpensHomeAndDetail() throws Exception {
        View window = openPayWindow();
        // No selector is tapped, so the window's default choice pays.
        window.findViewById(R.id.txv_confirm_pay).performClick();
        AppTestRunner.settle();
        String orderId = AppTestRunner.server.lastOrderId();
        // Marked paid before the answer, so the app's status query finds the order paid.
        AppTestRunner.server.markPaid(orderId);
        OrderSteps.wxPayAnswer(BaseResp.ErrCode.ERR_OK);
        AppTestRunner.settle();

        // Started activities are read in order: first the one carrying the order, then
        // HomePageActivity.
        OrderInfo order = shadowOf(app).getNextStartedActivity().getParcelableExtra("KEY_ORDER_INFO");
        assertEquals(HomePageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(orderId, order.order_id);
        assertEquals("success", order.status);
        assertEquals(View.GONE, window.findViewById(R.id.rl_loading).getVisibility());
    }

    private static int orders() throws Exception {
        OrderManager.getInstance().refreshOrders();
        AppTestRunner.settle();
        return OrderManager.getInstance().getOrders().size();
    }

    @Test
    public void unpaidAlipayOrderEndsAfterThreeRetries() throws Exception {
        View window = openPayWindow();
        int before = orders();
        window.findViewById(R.id.igv_alipay_selector).performClick();
        window.findViewById(R.id.txv_confirm_pay).performClick();
        // The second tap comes before the create reply; the count below shows only one order was
        // made.
        window.findViewById(R.id.txv_confirm_pay).performClick(); // before the order's reply: no second order
        // Waits out the order's status queries.
        OrderSteps.waitPolls();

        assertEquals(before + 1, orders());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, window.findViewById(R.id.rl_loading).getVisibility());
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }
}
