/*
 * Shows one order's details from an OrderInfo passed in the launching Intent, together with the
 * size spec and the product looked up by the order's ids. onCreate loads the layout, parseIntent
 * fills orderInfo, formatInfo and productInfo, bindViews caches the views, and showOrderInfo
 * writes the text fields and starts loadPicFromServer. That request repeats on failure or an empty
 * answer, then hands a photo URL and saved id to showProductPic, which updates the picture area on
 * the main thread. Tapping the save button runs uploadSavedPic in the background, which saves the
 * photo, refreshes orders on success and reports the outcome to the server.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.ClipboardUtil;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.PicSaveManager;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.login.QQLoginManager;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoProduct;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.model.QueryIDPhotoResult;
import com.albeno.zjzmlp.vm.PhotoApi;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;
import com.albeno.zjzmlp.vm.ZygoteVM;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import com.google.gson.Gson;

public class OrderDetailActivity extends Activity {

    // order data
    private OrderInfo orderInfo;
    /**
     * Spec found by orderInfo.spec_id in parseIntent; showOrderInfo still checks it for null and
     * shows a fallback title in that case.
     */
    private IDPhotoItem formatInfo;
    /**
     * Product found by orderInfo.product_id; its price is the unit price in the "price x quantity"
     * line.
     */
    private IDPhotoProduct productInfo;

    // UI
    private TextView orderNumberView;
    private ImageView copyButton;
    private TextView createTimeView;
    private TextView payStateView;
    private View addressInfoLayout;
    private TextView addressNameView;
    private TextView addressTelView;
    private TextView addressDetailView;
    private ImageView productPicView;
    private TextView formatTitleView;
    private TextView priceQuantityView;
    private TextView savePicView;
    private TextView customerServiceView;
    private TextView productTotalPriceView;
    private TextView expressPriceView;
    private TextView orderTotalPriceView;


    /**
     * 设置订单的信息
     */
    private void showOrderInfo() {
        // 订单编号
        orderNumberView.setText("订单编号：" + orderInfo.order_id);
        // 复制订单编号
        final String orderId = orderInfo.order_id;
        // The listener captures the id in a final local, so it copies the id as it was when
        // showOrderInfo ran.
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardUtil.copy(orderId);
                ToastUtil.show("订单编号复制成功");
            }
        });
        // 下单日期
        createTimeView.setText("下单时间：" + orderInfo.created_at);
        // 支付状态
        if ("success".equals(orderInfo.status)
                || "wait_handle".equals(orderInfo.status)) {
            // Both success and wait_handle count as paid; a status other than the four checked
            // leaves whatever text the layout already had.
            payStateView.setText("已支付");
        } else if ("wait_pay".equals(orderInfo.status)) {
            payStateView.setText("待支付");
        } else if ("close".equals(orderInfo.status)) {
            payStateView.setText("已关闭");
        }
        // 收货人地址
        if (orderInfo.address == null) {
            // With no address the whole address block is hidden, so the name, phone and detail
            // views are only filled when an address exists.
            addressInfoLayout.setVisibility(View.GONE);
        } else {
            addressInfoLayout.setVisibility(View.VISIBLE);
            // 收货人
            addressNameView.setText("收货人：" + orderInfo.address.name);
            // 收货人号码
            addressTelView.setText("联系方式：" + orderInfo.address.tel);
            // 地址
            addressDetailView.setText("收货地址：" + orderInfo.address.getDetailAddress());
        }
        // 获取证件信息
        loadPicFromServer(4);
        // 规格名称
        if (formatInfo != null) {
            formatTitleView.setText(formatInfo.title);
        } else {
            formatTitleView.setText("未获取到尺寸信息");
        }
        // 单价 x 份数
        priceQuantityView.setText("¥" + productInfo.price + "x" + orderInfo.quantity);
        // 联系客服
        customerServiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQLoginManager.getInstance().openQQChat();
            }
        });
        // 金额信息
        double productTotalPrice = orderInfo.pay_price - orderInfo.express_price;
        // The product subtotal is derived as the paid amount minus shipping, e.g. pay_price 30.0
        // and express_price 10.0 give "¥20.0"; the doubles are concatenated as they are, with no
        // fixed two-decimal formatting.
        productTotalPriceView.setText("¥" + productTotalPrice);
        expressPriceView.setText("¥" + orderInfo.express_price);
        orderTotalPriceView.setText("实付金额：¥" + orderInfo.pay_price);
    }

    /**
     * 从服务器重新获取证件信息
     * @param retryTime 重试次数
     */
    private void loadPicFromServer(final int retryTime) {
        // Each call makes one request for this order's photo, and retryTime counts the retries
        // left: showOrderInfo passes 4, so up to five requests are made, each retry preceded by a
        // one-second sleep on the callback's thread and started as a fresh call with retryTime -
        // 1.
        Callback callback = new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("OrderDetailActivity_", ">onPaySucc onFailure " + retryTime);
                    // Network failure: with 4 the failures at 4, 3, 2 and 1 each sleep and retry,
                    // and a failure at 0 ends the chain with an empty URL and saved id -1, which
                    // makes showProductPic hide the picture and save button.
                    if (retryTime > 0) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        loadPicFromServer(retryTime - 1);
                    } else {
                        showProductPic("", -1);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.debug("OrderDetailActivity_", ">getPicFromServer onResponse : retryTime " + retryTime);
                    // Reading the body as a string consumes it; an empty body goes through the
                    // same retry-or-give-up branch as a failure.
                    String responseStr = response.body().string();
                    if (TextUtils.isEmpty(responseStr)) {
                        if (retryTime > 0) {
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            loadPicFromServer(retryTime - 1);
                        } else {
                            showProductPic("", -1);
                        }
                    } else {
                        Logger.debug("OrderDetailActivity_", ">getPicFromServer onResponse : " + responseStr);
                        QueryIDPhotoResult entity = new Gson().fromJson(responseStr, QueryIDPhotoResult.class);
                        // A parsed result without photo_url is retried too, but on the last
                        // attempt it is passed on anyway, so showProductPic hides the picture
                        // while saved_id still comes from the server.
                        if (TextUtils.isEmpty(entity.photo_url) && retryTime > 0) {
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            loadPicFromServer(retryTime - 1);
                        } else {
                            showProductPic(entity.photo_url, entity.saved_id);
                        }
                    }
                }
            };
        // showProductPic posts its UI work to MainThreadExecutor, so this callback may arrive on
        // any thread.
        PhotoApi.getInstance().getIDPhotoFromServer(orderInfo.order_id, callback);
    }

    /**
     * 打开该界面
     */
    public static void start(Activity context, OrderInfo orderInfo) {
        // A null order is only logged and no screen is opened, since the detail page reads
        // orderInfo everywhere.
        if (orderInfo == null) {
            Logger.error("OrderDetailActivity_", ">start orderinfo is null");
            return;
        }
        Intent intent = new Intent(context, OrderDetailActivity.class);
        // OrderInfo travels as a Parcelable extra under the key that parseIntent reads back.
        intent.putExtra("KEY_ORDER_INFO", orderInfo);
        context.startActivity(intent);
    }

    /**
     * UI work for the photo area is posted to the main thread, and the isFinishing check skips it
     * once the activity is closing, e.g. after the back button is pressed while retries are still
     * sleeping.
     */
    private void showProductPic(final String picUrl, final int savedId) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                try {
                    // With no URL the save button is removed from the layout, while the picture is
                    // made INVISIBLE so its space is kept.
                    if (TextUtils.isEmpty(picUrl)) {
                        savePicView.setVisibility(View.GONE);
                        productPicView.setVisibility(View.INVISIBLE);
                    } else {
                        productPicView.setVisibility(View.VISIBLE);
                        // Glide is tied to this activity and loads the URL into the product image
                        // view.
                        com.bumptech.glide.Glide.with(OrderDetailActivity.this).load(picUrl).into(productPicView);
                        savePicView.setVisibility(View.VISIBLE);
                        savePicView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // uploadSavedPic runs on BackgroundExecutor, off the main thread
                                // that delivers the click.
                                BackgroundExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadSavedPic(picUrl, savedId);
                                    }
                                });
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        // Must run after setContentView in onCreate, because every lookup searches the layout set
        // there.
        orderNumberView = findViewById(R.id.txv_order_number);
        copyButton = findViewById(R.id.igv_copy);
        createTimeView = findViewById(R.id.txv_order_create_time);
        payStateView = findViewById(R.id.txv_order_pay_state);
        addressInfoLayout = findViewById(R.id.ll_address_info);
        addressNameView = findViewById(R.id.txv_address_name);
        addressTelView = findViewById(R.id.txv_address_tel);
        addressDetailView = findViewById(R.id.txv_address_detail);
        productPicView = findViewById(R.id.igv_product_pic);
        formatTitleView = findViewById(R.id.txv_format_info_title);
        priceQuantityView = findViewById(R.id.txv_price_and_quantity);
        savePicView = findViewById(R.id.txv_save_pic);
        customerServiceView = findViewById(R.id.txv_customer_service);
        productTotalPriceView = findViewById(R.id.txv_product_total_price);
        expressPriceView = findViewById(R.id.txv_express_price);
        orderTotalPriceView = findViewById(R.id.txv_order_total_price);
        findViewById(R.id.igv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 上报保存的图片到服务器
     */
	private void uploadSavedPic(String path, int savedId) {
        // The photo at path is saved first; the result decides the toast or the order refresh here
        // and the status reported below.
        PicSaveManager.SaveResult saveResult = PicSaveManager.getInstance().save(path);
		if (!saveResult.success) {
			ToastUtil.show("图片保存出现异常！");
		} else {
			// After a successful save the orders held by OrderManager are refreshed, so screens
			// listening to it can update.
			Logger.debug("OrderDetailActivity_", ">onResponse 保存成功");
			// 刷新订单状态
			OrderManager.getInstance().refreshOrders();
        }
        Callback callback = new Callback() {
            @Override
			public void onFailure(Call call, IOException e) {
			    Logger.error("OrderDetailActivity_", ">onFailure 保存上报失败");
			}

            @Override
			public void onResponse(Call call, Response response) {
			    Logger.debug("OrderDetailActivity_", ">onFailure 保存上报成功");
			}
		};
        // The report is sent whether or not saving worked: "success" or "error", the server's
        // savedId and saveResult.data; its callback only logs.
        PhotoApi.getInstance().reportSavedStatus(savedId, saveResult.success ? "success" : "error",
                saveResult.data, callback);
	}

    /**
     * 解析界面参数
     */
    private void parseIntent() {
        // Reads the order that start stored under the same key.
        orderInfo = getIntent().getParcelableExtra("KEY_ORDER_INFO");
        if (orderInfo == null) {
            Logger.error("OrderDetailActivity_", ">parseIntent orderinfo is null");
            finish();
        } else {
            // Spec and product are looked up by id in the two singletons; if either is missing the
            // screen is finished.
            formatInfo = PhotoFormatViewModel.getInstance().findById(orderInfo.spec_id);
            productInfo = ZygoteVM.getInstance().findProductById(orderInfo.product_id);
            if (formatInfo == null || productInfo == null) {
                Logger.error("OrderDetailActivity_", ">parseIntent mFormatInfo == null || mProductInfo == null");
                // finish only asks for the activity to close, so onCreate still goes on to
                // bindViews and showOrderInfo.
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        // Order matters: the layout must exist before bindViews, and the three order fields must
        // be set before showOrderInfo reads them.
        parseIntent();
        bindViews();
        // An exception thrown while filling the views is logged with its message instead of
        // escaping onCreate.
        try {
            showOrderInfo();
        } catch (Exception e) {
            Logger.error("OrderDetailActivity_", ">onCreate " + e.getMessage());
        }
    }
}
