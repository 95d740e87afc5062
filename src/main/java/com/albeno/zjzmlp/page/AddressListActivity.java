/*
 * Fetches the user record and turns its address array into the shipping-address list.
 * loadAddresses runs once in onCreate, and again in onResume only when the add button was tapped
 * or the adapter reports an edit. Both flags are cleared as soon as the reload is requested.
 * Parsed addresses are handed both to AddressManager and to the adapter.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.AddressListAdapter;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.vm.UserApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址列表
 * Shows the shipping addresses. It reloads on return only when an add or an edit may have
 * changed them.
 */
public class AddressListActivity extends Activity {

    private RecyclerView recyclerView;

    private AddressListAdapter addressAdapter;
    private TextView addAddressView;

    /**
     * Set when the add page is opened, so the list reloads on return even if nothing was saved
     * there.
     */
    private boolean addressChanged = false;

    private void loadAddresses() {
        UserApi.getInstance().getUser(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // If the body cannot be read as JSON, a toast is shown and the manager and adapter
                // keep their current lists.
                JSONObject json = null;
                try {
                    json = new JSONObject(response.body().string());
                } catch (Exception ex) {
                }
                Logger.d("AddressListActivity_", "onResponse:" + json);
                if (json == null) {
                    ToastUtil.show("未获取到收货地址，请稍后重试！");
                } else {
                    JSONArray addrArray = json.optJSONArray("address");
                    List<UserAddress> addresses = new ArrayList<>();
                    // A missing "address" key yields an empty list, which still replaces the
                    // stored and shown addresses.
                    if (addrArray != null) {
                        int totalSize = addrArray.length();
                        for (int i = 0; i < totalSize; i++) {
                            // Each element is parsed on its own: one that fails to parse or fails
                            // isValid is logged and skipped, and the rest are kept. For example,
                            // three entries with an invalid second one yield two addresses.
                            try {
                                JSONObject addrJson = addrArray.getJSONObject(i);
                                UserAddress address = new UserAddress();
                                address.addressId = addrJson.optString("id");
                                address.province = addrJson.optString("province");
                                address.city = addrJson.optString("city");
                                address.area = addrJson.optString("area");
                                address.street = addrJson.optString("street");
                                address.name = addrJson.optString("name");
                                address.tel = addrJson.optString("tel");
                                if (address.isValid())
                                    addresses.add(address);
                                else
                                    Logger.d("AddressListActivity_", "onResponse address invalid:" + address);
                            } catch (JSONException ex) {
                                Logger.e("AddressListActivity_", "onResponse json parse error!");
                            }
                        }
                    }
                    // The manager and the adapter are handed the same list object.
                    AddressManager.getInstance().setAddresses(addresses);
                    Logger.d("AddressListActivity_", "onResponse address list total size=" + addresses.size());
                    addressAdapter.setAddresses(addresses);
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                ToastUtil.show("未获取到收货地址，请稍后重试！");
            }
        });
    }

    private void initViews() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        addressAdapter = new AddressListAdapter(this);
        recyclerView.setAdapter(addressAdapter);

        addAddressView = findViewById(R.id.txv_add_address);
        addAddressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the add page starts, so the onResume that follows the return triggers
                // a reload.
                addressChanged = true;
                AddAddressActivity.start(AddressListActivity.this, null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        initViews();
        loadAddresses();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are reset right after the request is made, before its asynchronous reply
        // arrives.
        if (addressChanged || addressAdapter.isEdited()) {
            loadAddresses();
            addressChanged = false;
            addressAdapter.setEdited(false);
        }
    }
}
