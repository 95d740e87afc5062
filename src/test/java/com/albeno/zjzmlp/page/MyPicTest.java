/*
 * Creates an unpaid download order, then opens MyPicActivity and finds an empty grid with the hint
 * shown. After the server marks the order paid and OrderManager refreshes, the already open
 * activity shows one tile. The tile's picture loads, and tapping it starts OrderDetailActivity
 * with that order as a parcelable extra.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** My pictures shows the paid orders with their pictures; a tap opens the detail. */
@RunWith(AppTestRunner.class)
public class MyPicTest {
    @Test
    public void gridOfPaidOrdersOpensDetail() throws Exception {
        AppTestRunner.settle();
        // Unpaid and without an address, so the grid starts empty, since only paid orders get a
        // tile.
        OrderInfo order = Orders.make("download", null, false);
        MyPicActivity activity = Robolectric.buildActivity(MyPicActivity.class).setup().get();
        AppTestRunner.settle();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        View emptyHint = activity.findViewById(R.id.ll_empty_hint);
        // getChildCount counts laid-out rows, so 0 together with the visible hint means no order
        // is shown.
        assertEquals(0, grid.getChildCount());
        assertEquals(View.VISIBLE, emptyHint.getVisibility());

        // paid meanwhile: the next refresh of the orders (as after a pay) brings its tile
        AppTestRunner.server.markPaid(order.order_id);
        // The activity is not reopened: the one on screen picks up the refreshed orders.
        OrderManager.getInstance().refreshOrders();
        AppTestRunner.settle();
        assertEquals(1, grid.getChildCount());
        assertEquals(View.GONE, emptyHint.getVisibility());
        // Orders.picture waits up to about three seconds for Glide to fill the tile's image.
        assertNotNull(Orders.picture(grid.getChildAt(0).findViewById(R.id.igv_pic)));
        grid.getChildAt(0).findViewById(R.id.rootView).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra is a new unparcelled instance, so the orders are compared by order_id.
        assertEquals(order.order_id, ((OrderInfo) detail.getParcelableExtra("KEY_ORDER_INFO")).order_id);
    }
}
