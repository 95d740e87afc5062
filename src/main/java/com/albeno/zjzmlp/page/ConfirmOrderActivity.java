/*
 * Order confirmation page. start packs the product, photo format, photo URL and pay order into
 * intent extras. onCreate reads them back, finishing if required ones are missing, then wires the
 * views and computes the price once. The order info view and the express view report changes
 * through OnChangeListener, which recomputes the total and the breakdown. Pay copies the address,
 * express and quantity into the order and opens the pay window. onResume reloads the active
 * address each time the page returns.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.listener.OnChangeListener;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoProduct;
import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.ui.AddressView;
import com.albeno.zjzmlp.ui.ExpressChooseView;
import com.albeno.zjzmlp.ui.OrderInfoView;
import com.albeno.zjzmlp.ui.TitleView;

/**
 * 确认页面
 * Order confirmation: address, item count and express choice. Pay opens a pay window for the
 * current order.
 */
public class ConfirmOrderActivity extends BaseActivity implements OnChangeListener {

    private AddressView addressView;
    private OrderInfoView orderInfoView;
    private ExpressChooseView expressChooseView;
    private TextView priceView, priceInfoView;
    private TextView payView;
    private IDPhotoProduct product;
    private IDPhotoItem photoItem;
    private String photoUrl;
    private double totalPrice;
    private TitleView titleView;

    private PayOrderInfo orderInfo;

    public static void start(Activity activity, IDPhotoProduct product, IDPhotoItem photoItem, String photoUrl, PayOrderInfo payInfo) {
        // Refuses to open without a product, format or URL. payInfo is not checked here, but
        // readIntentExtras finishes the page when it is missing.
        if (product == null || photoItem == null || TextUtils.isEmpty(photoUrl)) {
            return;
        }

        Intent intent = new Intent(activity, ConfirmOrderActivity.class);
        // These keys must match the ones read in readIntentExtras.
        intent.putExtra("key_product", product);
        intent.putExtra("KEY_PHOTO_FORMAT", photoItem);
        intent.putExtra("KEY_IDPHOTO_URL", photoUrl);
        intent.putExtra("KEY_PAY_ORDER_INFO", payInfo);
        activity.startActivity(intent);
    }

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(R.string.confirm_order);

        addressView = findViewById(R.id.address_view);
        orderInfoView = findViewById(R.id.order_info_view);
        orderInfoView.setNotify(this);
        orderInfoView.setFormatInfo(photoItem);
        orderInfoView.setProduct(product);
        orderInfoView.setIDPhotoUrl(photoUrl);
        expressChooseView = findViewById(R.id.express_choose_view);
        expressChooseView.setNotify(this);
        priceView = findViewById(R.id.txv_order_price);
        priceInfoView = findViewById(R.id.txv_order_price_info);

        payView = findViewById(R.id.txv_pay);
        payView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An address id of -1 means no address is set, so the pay window is not opened.
                orderInfo.addressId = addressView.getAddressId();
                if (orderInfo.addressId == -1) {
                    ToastUtil.show("请添加收货地址！");
                } else {
                    // Express choice and quantity are read at click time, so they reflect the
                    // latest selections.
                    orderInfo.expressId = expressChooseView.getExpressId();
                    orderInfo.quantity = orderInfoView.getCount();
                    showPayWindow();
                }
            }
        });
    }

    private void showPayWindow() {
        PayOrderInfo beginOrderInfo = PayOrderInfo.copy(orderInfo);
        // The window slides in with the bottom-bar animation, anchored below the address view.
        PayPopWindow popupWindow = new PayPopWindow(this);
        popupWindow.setPayOrder(beginOrderInfo);
        popupWindow.getPopupWindow().setAnimationStyle(R.style.anim_pop_bottombar);
        popupWindow.getPopupWindow().setTouchable(true);
        popupWindow.getPopupWindow().showAsDropDown(addressView, 0, 0);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        product = intent.getParcelableExtra("key_product");
        photoItem = intent.getParcelableExtra("KEY_PHOTO_FORMAT");
        photoUrl = intent.getStringExtra("KEY_IDPHOTO_URL");
        orderInfo = intent.getParcelableExtra("KEY_PAY_ORDER_INFO");
        // The photo URL is not checked here; only product, format and order info are required.
        if (product == null || photoItem == null || orderInfo == null) {
            finish();
            Logger.e("ConfirmOrderActivity_", "缺少页面参数！");
        }
    }

    @Override
    public void onChange() {
        Logger.d("ConfirmOrderActivity_", " express price:" + expressChooseView.getPrice() + "\n" + "content price:" + orderInfoView.getPrice());
        // The total is the express price plus the content price: for example, express 10.0 and
        // content 25.0 shows "¥35.00".
        totalPrice = expressChooseView.getPrice() + orderInfoView.getPrice();
        priceView.setText("¥" + String.format("%.2f", totalPrice));

        int counts = orderInfoView.getCount();
        String desc;
        // With 3 copies the breakdown reads first copy at product.price, then "加印 ¥append_price
        // *2" for the two extras, then the express price to two decimals.
        if (counts > 1) {
            desc = "首版 ¥" + product.price + " 加印 ¥" + product.append_price + " *" + (counts - 1) + " 快递：¥" + String.format("%.2f", expressChooseView.getPrice());
        } else {
            desc = "首版 ¥" + product.price + " 快递：¥" + String.format("%.2f", expressChooseView.getPrice());
        }
        priceInfoView.setText(desc);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);

        readIntentExtras();
        initViews();
        // Run once at start so a price shows before either child view reports a change.
        onChange();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (addressView != null) {
            // Runs on every resume, including the first, so an address chosen on another page
            // appears when the user comes back.
            addressView.setAddress(AddressManager.getInstance().getActiveAddress());
        }
    }
}
