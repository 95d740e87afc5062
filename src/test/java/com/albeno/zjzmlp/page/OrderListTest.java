/*
 * Builds four orders through the buy page's pay window, three by WeChat and the last by Alipay,
 * and has the server mark the first one paid. It then drives OrderListActivity's rows: copying an
 * order number, cancelling, continuing to pay by Alipay and by WeChat, and opening a paid order's
 * detail. The list field holds the latest activity from openList(), which row() and tap() read, so
 * openList() must run first. The h2000dp qualifier gives a screen tall enough for all four rows to
 * be laid out as children.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.net.HttpClient;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The user's orders, with copy, cancel, continue pay and detail. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h2000dp")
public class OrderListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private OrderListActivity list;

    private OrderListActivity openList() throws InterruptedException {
        list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        AppTestRunner.settle();
        return list;
    }

    /**
     * getChildAt indexes laid-out children, so the position matches the adapter position only
     * while every row is on screen.
     */
    private View row(int position, int id) {
        return ((RecyclerView) list.findViewById(R.id.recycler_view)).getChildAt(position).findViewById(id);
    }

    private String state(int position) {
        return ((TextView) row(position, R.id.txv_order_par_state)).getText().toString();
    }

    private void tap(int position, int id) throws InterruptedException {
        row(position, id).performClick();
        AppTestRunner.settle();
    }

    @Test
    public void listCopyCancelContinuePayAndDetail() throws Exception {
        MakeIdPhotoActivity buy = OrderSteps.openBuyPage();
        // Before any order exists, the empty hint is visible.
        assertEquals(View.VISIBLE, openList().findViewById(R.id.txv_empty_hint).getVisibility());
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View window = OrderSteps.payWindow(buy.findViewById(R.id.view_get_photo_entrance_view_1));
            // Round 3 picks Alipay; rounds 0 to 2 tap the WeChat selector.
            window.findViewById(i == 3 ? R.id.igv_alipay_selector : R.id.igv_wechat_selector).performClick();
            window.findViewById(R.id.txv_confirm_pay).performClick();
            AppTestRunner.settle();
            // After settle, lastOrderId is the order just created, so ids keeps the creation
            // order.
            ids.add(AppTestRunner.server.lastOrderId());
        }
        // Waits out the status polls started by each pay, so none of them runs into the steps
        // below.
        OrderSteps.waitPolls();
        AppTestRunner.server.markPaid(ids.get(0));
        // the orders come on OkHttp's thread: the open list's rows change on the main thread, with their refresh
        OrderManager.getInstance().refreshOrders();
        // The loop waits until OkHttp's dispatcher has no running calls, so the orders have
        // arrived but the main-thread update is still queued. The adapter therefore shows 0 until
        // settle runs that update, and then 4.
        while (HttpClient.getInstance().getClient().dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
        RecyclerView.Adapter<?> rows = ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(0, rows.getItemCount());
        AppTestRunner.settle();
        assertEquals(4, rows.getItemCount());
        // Reopened with all orders. Row 1 holds ids[2] and row 3 holds the paid ids[0], so rows
        // run newest first: row 0 is ids[3] and row 2 is ids[1].
        openList();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.txv_empty_hint).getVisibility());
        assertEquals(ids.get(2), ((TextView) row(1, R.id.txv_order_number)).getText().toString());
        assertEquals("已支付", state(3));

        tap(1, R.id.igv_copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ids.get(2), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Cancelling row 1 (ids[2]) toasts and turns its state to closed.
        tap(1, R.id.txv_cancel_order);
        assertEquals("已取消", ShadowToast.getTextOfLatestToast());
        assertEquals("已关闭", state(1));

        // Row 0 is the Alipay order ids[3]. It is never marked paid, so after the polls its state
        // stays unpaid and the pay-failed toast is shown.
        tap(0, R.id.txv_continue_pay);
        OrderSteps.waitPolls();
        assertEquals("支付失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
        assertEquals("待支付", state(0));

        // Row 2 is the WeChat order ids[1]. It is paid on the server before WeChat's OK answer
        // arrives, so the app's check finds it paid.
        tap(2, R.id.txv_continue_pay);
        AppTestRunner.server.markPaid(ids.get(1));
        OrderSteps.wxPayAnswer(BaseResp.ErrCode.ERR_OK);
        AppTestRunner.settle();
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals("已支付", state(2));

        // On the paid row 3, the txv_cancel_order view starts an activity carrying the order
        // ids[0].
        tap(3, R.id.txv_cancel_order);
        OrderInfo detail = shadowOf(app).getNextStartedActivity().getParcelableExtra("KEY_ORDER_INFO");
        assertEquals(ids.get(0), detail.order_id);
    }
}
