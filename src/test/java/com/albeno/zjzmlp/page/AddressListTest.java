/*
 * Seeds two addresses on the backend, opens the list, and drives one row's set-default, edit and
 * delete controls. Row 1 is the second address, so setting it as default and then deleting it
 * shows the default moving back to the first. The singleton reset stands for a restart and forces
 * AddressManager to read its saved choice.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.ui.AddressItemView;
import com.albeno.zjzmlp.vm.UserApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The address list; set default (kept over a restart), edit, and delete with the default moved on. */
@RunWith(AppTestRunner.class)
public class AddressListTest {
    @Test
    public void listSetDefaultEditDelete() throws Exception {
        // Lets launch requests finish before seeding.
        AppTestRunner.settle();
        String first = Orders.address("张三");
        String second = Orders.address("李四");
        AddressListActivity activity = Robolectric.buildActivity(AddressListActivity.class).setup().get();
        AppTestRunner.settle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // One row per seeded address.
        assertEquals(2, list.getChildCount());
        AddressItemView row = (AddressItemView) list.getChildAt(1);

        row.setDefaultLayout.performClick();
        AppTestRunner.settle();
        // a restart: a new AddressManager reads the key-value store
        ReflectionHelpers.setStaticField(AddressManager.class, "instance", null);
        assertEquals(second, AddressManager.getInstance().getActiveAddress().addressId);

        row.modifyAddressLayout.performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAddressActivity.class.getName(), edit.getComponent().getClassName());
        // The edit intent carries the row's address as a parcel, here 李四's.
        assertEquals("李四", ((UserAddress) edit.getParcelableExtra("KEY_ADDRESS")).name);

        row.deleteLayout.performClick();
        // the answer comes on OkHttp's thread: the row goes on the main thread, with the refresh
        while (HttpClient.getInstance().getClient().dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
        assertEquals(2, list.getAdapter().getItemCount());
        AppTestRunner.settle();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getChildCount());
        // With the default deleted, the remaining first address becomes active.
        assertEquals(first, AddressManager.getInstance().getActiveAddress().addressId);
        assertEquals(1, Orders.call(cb -> UserApi.getInstance().getUser(cb)).getJSONArray("address").length());
    }
}
