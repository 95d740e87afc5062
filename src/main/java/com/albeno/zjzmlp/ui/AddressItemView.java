/*
 * Shows one saved address as a row with name, phone, detail line and an icon that marks whether it
 * is the active address. The owner passes a UserAddress to setAddress, which posts bindData to the
 * main thread. bindData fills the text views and compares the address id with the active address
 * from AddressManager. The edit, set-default and delete areas are public fields, so the owner can
 * attach its own click listeners after construction.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.UserAddress;

public class AddressItemView extends RelativeLayout {
    public View modifyAddressLayout;
    public View setDefaultLayout;
    public View deleteLayout;
    private Context context;
    private TextView nameText;
    private TextView telText;
    private TextView detailText;
    private ImageView defaultIcon;
    private UserAddress address;

    public AddressItemView(Context context) {
        this(context, null);
    }

    public AddressItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AddressItemView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        this.init(context);
    }

    private void bindData(){
        nameText.setText(address.name);
        telText.setText(address.tel);
        detailText.setText(address.getDetailAddress());
        boolean isDefaultAddr=false;
        // Any exception while reading the active address, such as when none is set, is logged and
        // leaves the row marked as not active.
        try {
            isDefaultAddr= TextUtils.equals(address.addressId, AddressManager.getInstance().getActiveAddress().addressId);
        } catch (Exception e) {
            Logger.e("AddressItemView_",e.getMessage());
        }
        if(isDefaultAddr) {
            defaultIcon.setImageResource(R.mipmap.ic_selected);
        } else{
            defaultIcon.setImageResource(R.mipmap.ic_address_not_selected);
        }
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_address_item, this);
        nameText = findViewById(R.id.txv_name);
        telText = findViewById(R.id.txv_tel);
        detailText = findViewById(R.id.txv_detail_address);
        modifyAddressLayout = findViewById(R.id.ll_modify_address);
        setDefaultLayout = findViewById(R.id.ll_set_default_address);
        defaultIcon = findViewById(R.id.igv_default_address_hint);
        deleteLayout=findViewById(R.id.ll_delete_address);
    }
    public UserAddress getAddress() {
        return address;
    }
    /**
     * bindData reads the field only when the posted task runs, so two quick calls both end up
     * showing the last address passed.
     */
    public void setAddress(UserAddress address) {
        this.address = address;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                bindData();
            }
        });
    }
    }
