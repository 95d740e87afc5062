package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.manager.ExpressManager;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.ui.ExpressItemView;
import com.albeno.zjzmlp.vm.UserApi;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Confirm a print order: address, quantity, express and prices; pay needs an address. */
@RunWith(AppTestRunner.class)
public class ConfirmOrderTest {
    private Activity page;

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Clicks, then waits for requests and main-thread work.
     */
    private void tap(int id) throws InterruptedException {
        page.findViewById(id).performClick();
        AppTestRunner.settle();
    }

    @Test
    public void printOrderCarriesAddressQuantityAndExpress() throws Exception {
        OrderSteps.openBuyPage().findViewById(R.id.view_get_photo_entrance_view_2).performClick();
        // The buy page starts the confirm screen. Its intent is kept so the page can be built
        // again later.
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<ConfirmOrderActivity> controller = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup();
        page = controller.get();
        AppTestRunner.settle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.txv_add_address).getVisibility());
        tap(R.id.txv_pay);
        assertEquals("请添加收货地址！", ShadowToast.getTextOfLatestToast());
        // No address means no pay popup was shown.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        UserAddress address = new UserAddress();
        address.name = "张三";
        address.tel = "13800000000";
        address.province = "广东省";
        address.city = "深圳市";
        address.area = "南山区";
        address.street = "科技园1号";
        UserApi.getInstance().addAddress(address, new Callback() {
            public void onFailure(Call call, java.io.IOException e) {
            }

            public void onResponse(Call call, Response response) {
            }
        });
        AppTestRunner.settle();
        // The app's address cache learns of the new address only after this reload.
        AddressManager.getInstance().loadAddresses();
        AppTestRunner.settle();
        // Pausing and resuming makes the page read the active address again.
        controller.pause().resume();
        AppTestRunner.settle();
        assertEquals("张三", text(R.id.txv_name));
        assertEquals(View.GONE, page.findViewById(R.id.txv_add_address).getVisibility());

        tap(R.id.igv_minus);
        // Quantity cannot go below one, so the minus tap only toasts.
        assertEquals("默认一份", ShadowToast.getTextOfLatestToast());
        tap(R.id.igv_add);
        tap(R.id.igv_add);
        assertEquals("3", text(R.id.txv_count));
        // Three copies with the first express option: 19.90 + 5.00 * 2 + 12.00 = 41.90.
        assertEquals("¥41.90", text(R.id.txv_order_price));
        assertEquals("首版 ¥19.90 加印 ¥5.00 *2 快递：¥12.00", text(R.id.txv_order_price_info));
        ViewGroup expresses = page.findViewById(R.id.ll_content);
        ((ExpressItemView) expresses.getChildAt(1)).getSelectorIgv().performClick();
        AppTestRunner.settle();
        // The second express option brings the total to 35.90, that is 19.90 + 10.00 + 6.00.
        assertEquals("¥35.90", text(R.id.txv_order_price));

        OrderSteps.payWindow(page.findViewById(R.id.txv_pay)).findViewById(R.id.txv_confirm_pay).performClick();
        AppTestRunner.settle();
        OrderManager.getInstance().refreshOrders();
        AppTestRunner.settle();
        // The order just placed is first in the refreshed list, with the quantity, price and
        // address chosen above.
        OrderInfo order = OrderManager.getInstance().getOrders().get(0);
        assertEquals(3, order.quantity);
        assertEquals(35.90, order.pay_price, 0.001);
        assertEquals("张三", order.address.name);

        // no express options (a restart before the client info came): pay opens, and the order without one is refused
        ReflectionHelpers.setStaticField(ExpressManager.class, "instance", null);
        page = Robolectric.buildActivity(ConfirmOrderActivity.class, confirm).setup().get();
        AppTestRunner.settle();
        OrderSteps.payWindow(page.findViewById(R.id.txv_pay)).findViewById(R.id.txv_confirm_pay).performClick();
        AppTestRunner.settle();
        // Pay still opens, but the order without an express option is refused and the failure
        // toast shows.
        assertEquals("下单失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
    }
}
