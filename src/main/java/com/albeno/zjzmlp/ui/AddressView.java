/*
 * Shows either a saved user address (name, phone and full address) or an add-address prompt, and
 * opens screens to add or choose an address. The constructors inflate the layout into this view,
 * then initViews finds the children and wires two click handlers that start activities with the
 * constructor's Context. setAddress stores the address and refreshAddress posts the visibility
 * switch to the main thread, so setAddress may be called from any thread.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.page.AddAddressActivity;
import com.albeno.zjzmlp.page.AddressListActivity;

public class AddressView extends RelativeLayout {

    private TextView nameText;
    private TextView telText;
    private TextView detailAddressText;
    public ImageView moreImageView;
    private TextView addAddressText;
    private View addressAreaLayout;
    /**
     * Null until setAddress; a null address or one whose isValid() is false shows the add prompt
     * instead of the address area.
     */
    private UserAddress address;

    private Context context;

    public AddressView(Context context) {
        this(context, null);
    }

    public AddressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here, so every instance inflates its layout and wires its
     * handlers in init.
     */
    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void initViews() {
        addAddressText = findViewById(R.id.txv_add_address);
        addAddressText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addAddressIntent = new Intent(context, AddAddressActivity.class);
                context.startActivity(addAddressIntent);
            }
        });
        addressAreaLayout = findViewById(R.id.rl_address_area);
        nameText = findViewById(R.id.txv_name);
        telText = findViewById(R.id.txv_tel);
        detailAddressText = findViewById(R.id.txv_detail_address);
        moreImageView = findViewById(R.id.igv_more_address);
        moreImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddressListActivity.class);
                context.startActivity(intent);
            }
        });
    }

    private void init(Context context) {
        this.context = context;
        // Attaches the inflated layout as children of this view, which must happen before
        // initViews looks up the ids.
        LayoutInflater.from(this.context).inflate(R.layout.view_show_address, this);
        initViews();
    }

    /**
     * The runnable reads the address field when it runs rather than when it is posted, so if
     * several setAddress calls happen before it runs, each posted update shows the latest address.
     */
    private void refreshAddress() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (address != null && address.isValid()) {
                    addressAreaLayout.setVisibility(VISIBLE);
                    addAddressText.setVisibility(GONE);
                    nameText.setText(address.name);
                    telText.setText(address.tel);
                    detailAddressText.setText(address.getDetailAddress());
                } else {
                    addressAreaLayout.setVisibility(GONE);
                    addAddressText.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Parses the stored id as an int, e.g. "12" gives 12; a null address or a null or empty id
     * gives -1, and a non-numeric id throws NumberFormatException.
     */
    public int getAddressId() {
        if (address != null && !TextUtils.isEmpty(address.addressId)) {
            return Integer.valueOf(address.addressId);
        }
        return -1;
    }

    public void setAddress(UserAddress address) {
        this.address = address;
        refreshAddress();
    }

}
