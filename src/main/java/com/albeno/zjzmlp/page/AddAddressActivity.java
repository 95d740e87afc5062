/*
 * Form page that both creates and edits one shipping address, kept in a single UserAddress field.
 * start() passes an existing address as a parcelable extra, but only when it is non-null and
 * valid; onCreate then reads it, wires the views and fills them. The city row opens a region
 * picker that writes province, city and area into that address. The save button first copies the
 * validated text fields into the same object, then adds or updates it on the server depending on
 * whether it already has an addressId. A successful reply stores the address as the active one and
 * closes the page.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.style.cityjd.JDCityPicker;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.vm.UserApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity {

    /**
     * Empty default, replaced only when a valid address arrives by intent. The picker, validation
     * and both network calls all read and write this one object.
     */
    private UserAddress address = new UserAddress();

    private TextView titleView;
    private EditText phoneEdit;
    private EditText nameEdit;
    private TextView cityView;
    private EditText detailAddressEdit;
    private TextView saveView;

    /**
     * Concatenation turns the CharSequence into a String before trimming; a null value would
     * become the text "null" rather than throwing.
     */
    private String getTrimmedText(TextView textView) {
        return ("" + textView.getText()).trim();
    }

    public static void start(Activity activity, UserAddress address) {
        Intent intent = new Intent(activity, AddAddressActivity.class);
        // An invalid address is not passed, so the page opens in add mode with an empty form.
        if (address != null && address.isValid())
            intent.putExtra("KEY_ADDRESS", address);
        activity.startActivity(intent);
    }

    private void loadAddressFromIntent() {
        UserAddress address = null;
        // A failure while unparceling is only logged, which leaves the default empty address in
        // place.
        try {
            address = getIntent().getParcelableExtra("KEY_ADDRESS");
            Logger.d("AddAddressActivity_", "address from intent:" + address);
        } catch (Throwable ex) {
            Logger.e("AddAddressActivity_", ex.getMessage());
        }
        if (address != null)
            this.address = address;
    }

    private void initViews() {
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.txv_title);

        nameEdit = findViewById(R.id.edt_name);
        phoneEdit = findViewById(R.id.edt_phone);
        cityView = findViewById(R.id.edt_city);

        // Closes the soft keyboard for the three edit fields before the picker opens.
        findViewById(R.id.rl_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<View> views = new ArrayList<>();
                views.add(nameEdit);
                views.add(phoneEdit);
                views.add(detailAddressEdit);
                hideKeyboard(views);
                showCityPicker();
            }
        });
        // This lookup comes after the city listener is set, but that listener reads
        // detailAddressEdit only on a click, and by then it is assigned.
        detailAddressEdit = findViewById(R.id.edt_detail_address);
        saveView = findViewById(R.id.txv_save);

        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty addressId means the address has never been saved, so it is
                // created; otherwise the existing record is updated.
                if (validateInput()) {
                    if (TextUtils.isEmpty(address.addressId)) {
                        addAddress();
                    } else {
                        updateAddress();
                    }
                }
            }
        });
    }

    private void fillViews() {
        detailAddressEdit.setText(address.street);
        cityView.setText(address.getSimpleAddress());
        phoneEdit.setText(address.tel);
        nameEdit.setText(address.name);
        // Puts the cursor after the prefilled name.
        nameEdit.setSelection(address.name.length());
    }

    private void addAddress() {
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                // A missing body or one that is not JSON leaves json null, which leads to the
                // failure toast.
                JSONObject json = null;
                try {
                    json = new JSONObject(response.body().string());
                } catch (Exception ex) {
                }
                Logger.d("AddAddressActivity_", "onResponse:" + json);
                if (json == null) {
                    ToastUtil.show("保存地址失败，请稍后重试!");
                } else {
                    String msg = json.optString("message");
                    String address_id = json.optString("address_id");
                    ToastUtil.show(msg);
                    // Add success is judged by a non-empty address_id in the reply, not by the
                    // HTTP status, and the server message is shown either way. Storing the new id
                    // on the address makes a later save from the same object an update.
                    if (!TextUtils.isEmpty(address_id)) {
                        address.addressId = address_id;
                        AddressManager.getInstance().saveActiveAddress(address);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                ToastUtil.show("保存地址失败，请稍后重试!");
            }
        };
        UserApi.getInstance().addAddress(address, callback);
    }

    private void updateAddress() {
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response.body().string());
                } catch (Exception ex) {
                }
                Logger.d("AddAddressActivity_", "onResponse:" + json);
                if (json == null) {
                    ToastUtil.show("修改地址失败，请稍后重试!");
                } else {
                    String msg = json.optString("message");
                    ToastUtil.show(msg);
                    Logger.d("AddAddressActivity_", "code=" + response.code());
                    // Update success is judged by HTTP status 200 alone; a JSON reply with any
                    // other code only shows its message and keeps the page open.
                    if (response.code() == 200) {
                        AddressManager.getInstance().saveActiveAddress(address);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException exception) {
                ToastUtil.show("修改地址失败，请稍后重试!");
            }
        };
        UserApi.getInstance().updateAddress(address, callback);
    }

    /**
     * Checks phone, name, region text and street in that order and stops at the first empty one
     * with a toast. The region is checked from the view only, because the picker has already
     * written province, city and area.
     */
    private boolean validateInput() {
        final String tel = getTrimmedText(phoneEdit);
        if (TextUtils.isEmpty(tel)) {
            ToastUtil.show(this, "请填写正确的手机号码!");
            return false;
        }
        final String name = getTrimmedText(nameEdit);
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(this, "请填写联系人!");
            return false;
        }
        String city = getTrimmedText(cityView);
        if (TextUtils.isEmpty(city)) {
            ToastUtil.show(this, "请选择省市信息!");
            return false;
        }
        final String detailAddress = getTrimmedText(detailAddressEdit);
        if (TextUtils.isEmpty(detailAddress)) {
            ToastUtil.show(this, "请补充具体的地址信息!");
            return false;
        }

        // Reached only when all four checks pass, so a failed check leaves the address fields
        // unchanged.
        address.tel = tel;
        address.name = name;
        address.street = detailAddress;
        return true;
    }

    private void showCityPicker() {
        JDCityPicker cityPicker = new JDCityPicker();
        cityPicker.init(this);
        cityPicker.setOnCityItemClickListener(new OnCityItemClickListener() {
            @Override
            public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
                // Each missing level becomes an empty string; for example, a result with only a
                // province gives city and area "" before the summary text is rebuilt.
                if (province != null)
                    address.province = province.getName();
                else
                    address.province = "";
                if (city != null)
                    address.city = city.getName();
                else
                    address.city = "";
                if (district != null)
                    address.area = district.getName();
                else
                    address.area = "";
                cityView.setText(address.getSimpleAddress());
            }

            @Override
            public void onCancel() {
            }
        });
        cityPicker.showCityPicker();
    }

    //隐藏列表中各视图关联的软键盘
    public void hideKeyboard(List<View> viewList) {
        if (viewList != null) {
            // A null list does nothing. HIDE_NOT_ALWAYS leaves a keyboard open if the user
            // explicitly showed it.
            InputMethodManager imm = (InputMethodManager) IDPhotoApp.instance.getSystemService(Context.INPUT_METHOD_SERVICE);
            for (View v : viewList)
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);
        // The address must be loaded before fillViews reads it, and initViews must assign the
        // views that fillViews writes to.
        loadAddressFromIntent();
        initViews();
        fillViews();
    }
}
