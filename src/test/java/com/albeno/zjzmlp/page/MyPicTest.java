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

/** Job 23: my pictures shows the paid orders with their pictures; a tap opens the detail. */
@RunWith(AppTestRunner.class)
public class MyPicTest {
    @Test
    public void gridOfPaidOrdersOpensDetail() throws Exception {
        AppTestRunner.settle();
        OrderInfo paid = Orders.make("download", null, true);
        OrderInfo unpaid = Orders.make("download", null, false);
        MyPicActivity activity = Robolectric.buildActivity(MyPicActivity.class).setup().get();
        AppTestRunner.settle();

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(1, grid.getChildCount());
        assertNotNull(Orders.picture(grid.getChildAt(0).findViewById(R.id.igv_pic)));
        grid.getChildAt(0).findViewById(R.id.rootView).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(paid.order_id, ((OrderInfo) detail.getParcelableExtra("KEY_ORDER_INFO")).order_id);

        // paid later: the next refresh of the orders (as after a pay or a save) brings its tile
        AppTestRunner.server.markPaid(unpaid.order_id);
        OrderManager.getInstance().refreshOrders();
        AppTestRunner.settle();
        assertEquals(2, grid.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_empty_hint).getVisibility());
    }
}
