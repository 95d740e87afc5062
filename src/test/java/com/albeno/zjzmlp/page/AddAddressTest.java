package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.vm.UserApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The form's checks in order, the region from the city picker, then add or update on the stand-in. */
@RunWith(AppTestRunner.class)
public class AddAddressTest {
    private Activity page;

    /**
     * Sets a field's text as typing would leave it. No key events are sent.
     */
    private void type(int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    /**
     * Saves, waits for the request and main-thread work, then compares the most recent toast.
     */
    private void saveAndExpect(String toast) throws InterruptedException {
        page.findViewById(R.id.txv_save).performClick();
        AppTestRunner.settle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static JSONObject storedAddress() throws Exception {
        return Orders.call(cb -> UserApi.getInstance().getUser(cb)).getJSONArray("address").getJSONObject(0);
    }

    @Test
    public void checksInOrderThenAddsThenUpdates() throws Exception {
        // Waits for launch requests before the form is built.
        AppTestRunner.settle();
        page = Robolectric.buildActivity(AddAddressActivity.class).setup().get();
        saveAndExpect("请填写正确的手机号码!");
        type(R.id.edt_phone, "13800000000");
        saveAndExpect("请填写联系人!");
        type(R.id.edt_name, "王五");
        saveAndExpect("请选择省市信息!");
        page.findViewById(R.id.rl_city).performClick();
        // The picker shows three lists in turn: province, city and area. Picking items 2, 1 and 2
        // gives 广东省 深圳市 南山区. Idling after each pick lets the next list appear.
        for (int pick : new int[] {2, 1, 2}) {
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(pick);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("广东省 深圳市 南山区", ((TextView) page.findViewById(R.id.edt_city)).getText().toString());
        saveAndExpect("请补充具体的地址信息!");
        type(R.id.edt_detail_address, "科技园1号");
        saveAndExpect("添加成功");
        assertTrue(page.isFinishing());
        UserAddress active = AddressManager.getInstance().getActiveAddress();
        assertEquals(storedAddress().getString("id"), active.addressId);
        assertEquals("南山区", storedAddress().getString("area"));

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // start builds the edit intent and the host records it. The form is then rebuilt from that
        // intent with the address filled in.
        AddAddressActivity.start(host, active);
        Intent edit = shadowOf(host).getNextStartedActivity();
        page = Robolectric.buildActivity(AddAddressActivity.class, edit).setup().get();
        type(R.id.edt_name, "赵六");
        saveAndExpect("修改成功");
        assertTrue(page.isFinishing());
        assertEquals("赵六", AddressManager.getInstance().getActiveAddress().name);
        assertEquals("赵六", storedAddress().getString("name"));

        // deleted elsewhere meanwhile: the stand-in's answer is shown and the form stays open
        Orders.call(cb -> UserApi.getInstance().deleteAddress(active.addressId, cb));
        page = Robolectric.buildActivity(AddAddressActivity.class, edit).setup().get();
        saveAndExpect("地址不存在");
        assertFalse(page.isFinishing());
    }
}
