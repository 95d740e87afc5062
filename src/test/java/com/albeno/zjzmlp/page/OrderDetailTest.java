/*
 * Opens OrderDetailActivity the way the app does. start() is called from a plain host activity,
 * and the intent it records is replayed into a new OrderDetailActivity. The tests check a paid
 * print order's labels and its save to the gallery. They also check an unpaid download order whose
 * picture arrives only after it is paid while the screen is open, and that an OrderInfo survives a
 * round trip through a Parcel.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.OrderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** An order's detail, its picture from the stand-in, and saving it to the gallery. */
@RunWith(AppTestRunner.class)
public class OrderDetailTest {
    /**
     * Under Robolectric start() only records the Intent, so it is taken back and used to build the
     * real activity, which tests the extras start() puts in.
     */
    private Activity open(OrderInfo order) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrderDetailActivity.start(host, order);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(OrderDetailActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPrintOrderAndSavesItsPicture() throws Exception {
        AppTestRunner.settle();
        // Orders.make orders a quantity of two, and the address gives it express 2. The order is
        // marked paid before the list reload.
        OrderInfo order = Orders.make("print", Orders.address("张三"), true);
        Activity detail = open(order);
        AppTestRunner.settle();

        assertEquals("订单编号：" + order.order_id, text(detail, R.id.txv_order_number));
        assertEquals("下单时间：" + order.created_at, text(detail, R.id.txv_order_create_time));
        assertEquals("已支付", text(detail, R.id.txv_order_pay_state));
        assertEquals("收货地址：广东省 深圳市 南山区科技园1号", text(detail, R.id.txv_address_detail));
        assertEquals("¥19.90x2", text(detail, R.id.txv_price_and_quantity));
        assertEquals("¥6.0", text(detail, R.id.txv_express_price));
        assertEquals("实付金额：¥30.9", text(detail, R.id.txv_order_total_price));
        View save = detail.findViewById(R.id.txv_save_pic);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertNotNull(Orders.picture(detail.findViewById(R.id.igv_product_pic)));

        save.performClick();
        // The save goes through the network, so the test polls the server's recorded status up to
        // 100 times at 50 ms, about five seconds, and then settles the result onto the main
        // thread.
        for (int i = 0; i < 100 && AppTestRunner.server.savedStatus(order.order_id) == null; i++) Thread.sleep(50);
        AppTestRunner.settle();
        assertEquals("success", AppTestRunner.server.savedStatus(order.order_id));
        // The image is inserted through the content resolver into MediaStore's external images;
        // this is the first recorded insert.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getUri());
    }

    @Test
    public void pictureOfAnOrderPaidWhileOpenComesOnARetry() throws Exception {
        AppTestRunner.settle();
        OrderInfo order = Orders.make("download", null, false);
        Activity detail = open(order);
        assertEquals("待支付", text(detail, R.id.txv_order_pay_state));
        // A download order has no address, so the address block is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_address_info).getVisibility());
        Thread.sleep(1500); // the first answer had no picture; the app asks again each second
        AppTestRunner.server.markPaid(order.order_id);
        // Orders.picture waits up to about three seconds, long enough for the retry after markPaid
        // to bring the picture.
        assertNotNull(Orders.picture(detail.findViewById(R.id.igv_product_pic)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txv_save_pic).getVisibility());
    }

    @Test
    public void orderKeepsItsPreviewThroughAParcel() throws Exception {
        AppTestRunner.settle();
        OrderInfo order = Orders.make("print", Orders.address("张三"), true);
        // The preview must be set, or the round trip below would not carry it.
        assertNotNull(order.preview);
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // setDataPosition(0) rewinds the parcel so CREATOR reads from the start. The two orders
        // are compared by their toString forms.
        assertEquals(order.toString(), OrderInfo.CREATOR.createFromParcel(parcel).toString());
    }
}
