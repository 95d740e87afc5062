/*
 * Shows one order row: order number with a copy button, a state label, preview image, format and
 * price details, and buttons that depend on the order status. setOrderInfo looks up the format and
 * product that match the order's ids, then posts updateUI to the main thread, which fills the
 * views and wires the buttons. The cancel button calls closeOrder and, on success, refreshes
 * orders through OrderManager. The pay button asks payOrder for payment parameters and hands them
 * to WeChat or Alipay. It then polls getOrder through checkPayResult until the order reports paid
 * or the retries run out.
 */
package com.albeno.zjzmlp.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.callback.PayCallback;
import com.albeno.zjzmlp.login.WeChatLoginManager;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.ClipboardUtil;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoProduct;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.page.OrderDetailActivity;
import com.albeno.zjzmlp.vm.OrderApi;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;
import com.albeno.zjzmlp.vm.ZygoteVM;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class OrderListItemView extends RelativeLayout {
    private Activity activity;
    private OrderInfo orderInfo;
    private IDPhotoProduct productInfo;
    private IDPhotoItem formatInfo;

    private TextView orderNumberText;
    private ImageView copyIcon;
    private TextView stateText;
    private ImageView picIcon;
    private TextView formatTitleText;
    private TextView formatSizeText;
    private TextView priceText;
    private TextView quantityText;
    private TextView totalPriceText;
    private TextView cancelText;
    private TextView payText;

    public OrderListItemView(Context context) {
        this(context, null);
    }

    public OrderListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context is cast to Activity, so this view must be created with an Activity context;
        // any other context throws ClassCastException here. The activity is later used for Glide,
        // the Alipay PayTask and opening the order details.
        this.init((Activity) context);
    }
    private void bindViews(){
        orderNumberText = findViewById(R.id.txv_order_number);
        copyIcon = findViewById(R.id.igv_copy);
        stateText = findViewById(R.id.txv_order_par_state);
        picIcon = findViewById(R.id.igv_pic);
        formatTitleText = findViewById(R.id.txv_format_info_title);
        formatSizeText = findViewById(R.id.txv_format_info_size_color);
        priceText = findViewById(R.id.txv_product_price);
        quantityText = findViewById(R.id.txv_quantity);
        totalPriceText = findViewById(R.id.txv_total_price);
        cancelText = findViewById(R.id.txv_cancel_order);
        payText = findViewById(R.id.txv_continue_pay);
    }

    private void init(Activity activity) {
        this.activity = activity;
        LayoutInflater.from(this.activity).inflate(R.layout.view_order_list_item, this);
        bindViews();
    }

    private void cancelOrder(String orderId) {
        // This toast is shown before the request is sent, so it appears whether or not the close
        // succeeds.
        ToastUtil.show("取消订单~" + orderId);
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A response body can be read only once; later code must use responseStr.
                String responseStr = response.body().string();
                if (!TextUtils.isEmpty(responseStr)) {
                    Logger.i("OrderListItemView_",">onResponse jsonStr" + responseStr);
                    // Success needs a non-empty body and HTTP 200. The list is then refreshed
                    // through OrderManager instead of updating this row in place. An empty body
                    // is reported as a failed request.
                    if(response.code()==200){
                        ToastUtil.show("已取消");
                        OrderManager.getInstance().refreshOrders();
                    } else{
                        ToastUtil.show("请求失败，稍后重试~");
                    }
                } else {
                    ToastUtil.show("请求失败，稍后重试~");
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.show("请求失败，稍后重试~");
            }
        };
        OrderApi.getInstance().closeOrder(orderId, callback);
    }

    /**
     * Queries the order by id and treats status success or wait_handle as paid. Each pending
     * answer schedules another query on a background thread one second later, with retryTime plus
     * one. A non-200 code, an empty body, an empty list or a network failure ends the polling with
     * a toast.
     */
    private void checkPayResult(String payType, String orderId, int retryTime) {
        OrderApi.getInstance().getOrder(orderId, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String str = response.body().string();
                if (response.code() != 200) {
                    // an error answer is an object, not the order list
                    ToastUtil.show("查询订单信息失败！");
                } else if (TextUtils.isEmpty(str)) {
                    // there is no orders
                    ToastUtil.show("未查询到订单信息！");
                } else {
                    Logger.i("OrderListItemView_", ">onLocalPayBack jsonArray" + str);
                    // The body is parsed as a JSON array of orders, and only the first entry is
                    // examined.
                    List<OrderInfo> orderInfos = new Gson().fromJson(str, new TypeToken<List<OrderInfo>>() {
                    }.getType());
                    if (orderInfos==null||orderInfos.size()==0) {
                        ToastUtil.show("未查询到订单信息！");
                    } else{
                        final OrderInfo order=orderInfos.get(0);
                        Logger.i("OrderListItemView_",">onLocalPayBack retryTime = "+retryTime+",order="+order);
                        // The two statuses that updateUI shows as paid end the polling, and
                        // refreshOrders then reloads the list.
                        if("success".equals(order.status)||"wait_handle".equals(order.status)) {
                            // ======== 支付完成 ========
                            ToastUtil.show("支付成功");
                            OrderManager.getInstance().refreshOrders();
                        } else{
                            // 未完成，每隔 1 秒重新查询，最多重试 3 次
                            if(retryTime<3){
                                BackgroundExecutor.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The sleep runs on the background executor, so the
                                            // one-second wait does not hold the response thread;
                                            // an interrupt only cuts the wait short and the query
                                            // still runs.
                                            TimeUnit.SECONDS.sleep(1);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        checkPayResult(payType,orderId,retryTime+1);
                                    }
                                });
                            } else{
                                ToastUtil.show("支付失败，请稍后重试！");
                            }

                        }
                        }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.show("查询订单信息失败！");
            }
        });
    }

    /**
     * Touches views, so it must run on the main thread; setOrderInfo posts it there. Every
     * listener is set again on each call because the same view can be bound to several orders in
     * turn.
     */
    private void updateUI() {
        boolean paySuccess=false;
        boolean cancelPay=false;
        if (orderInfo != null) {
            Logger.e("OrderListItemView_", "updateUI 订单信息：" + orderInfo);
            orderNumberText.setText(orderInfo.order_id);
            // Kept as a final local for the click listeners, so each listener acts on the order
            // that was bound when updateUI ran.
            final String orderId = orderInfo.order_id;
            copyIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardUtil.copy(orderId);
                    ToastUtil.show("订单编号复制成功");
                }
            });
            // Only four statuses are matched. Any other status keeps the previous state text and,
            // with both flags false, gets the cancel and pay buttons like wait_pay.
            if ("success".equals(orderInfo.status) || "wait_handle".equals(orderInfo.status)) {
                paySuccess=true;
                stateText.setText("已支付");
            } else if ("wait_pay".equals(orderInfo.status)) {
                stateText.setText("待支付");
            } else if("close".equals(orderInfo.status)) {
                cancelPay=true;
                stateText.setText("已关闭");
            }
            loadPicture(orderInfo.preview);

            // A null lookup result from setOrderInfo shows placeholder text instead of the format
            // details.
            if (formatInfo != null) {
                formatTitleText.setText(formatInfo.title);
                formatSizeText.setText(formatInfo.size);
            } else {
                formatTitleText.setText("未获取到尺寸信息");
                formatSizeText.setText("未获取到尺寸信息");
            }

            if(productInfo!=null){
                priceText.setText("¥  "+productInfo.price);
            } else{
                priceText.setText("未获取到价格信息");
            }
            // A quantity of zero or less hides the label but keeps its space, because INVISIBLE is
            // used.
            if(orderInfo.quantity>0) {
                quantityText.setVisibility(VISIBLE);
                quantityText.setText("x " + orderInfo.quantity);
            } else{
                quantityText.setVisibility(INVISIBLE);
            }
            totalPriceText.setText("¥  "+orderInfo.pay_price);
            // Paid orders reuse the cancel button as a details link and make the whole row open
            // the same OrderDetailActivity.
            if(paySuccess) {
                cancelText.setVisibility(VISIBLE);
                cancelText.setText("查看详情");
                payText.setVisibility(GONE);
                OnClickListener detailListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrderDetailActivity.start(activity,orderInfo);
                    }
                };
                cancelText.setOnClickListener(detailListener);
                this.setOnClickListener(detailListener);
            } else if(!cancelPay){
                this.setOnClickListener(null);
                cancelText.setVisibility(VISIBLE);
                cancelText.setText("取消订单");
                cancelText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelOrder(orderId);
                    }
                });
                payText.setVisibility(VISIBLE);
                payText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        continuePay(orderId);
                    }
                });
            } else{
                this.setOnClickListener(null);
                cancelText.setVisibility(GONE);
                payText.setVisibility(GONE);
            }
        }
    }
    /**
     * Asks the server to start payment for orderId. The answer must carry order_id and pay_param,
     * and pay_type picks the channel. Polling then uses the order_id from the answer, not the
     * argument. A type other than wx or alipay does nothing further.
     */
    private void continuePay(String orderId){
        Callback callback = new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                JSONObject object = null;
                try {
                    // An unreadable body or invalid JSON leaves object null, which is reported as
                    // a failed payment.
                    object = new JSONObject(response.body().string());
                } catch (Exception e) {
                }
                Logger.i("OrderListItemView_",">continuePayonResponse:"+object);
                if (object == null) {
                    ToastUtil.show("支付失败，请稍后重试！");
                } else{
                    String payOrderId = object.optString("order_id");
                    final String type=object.optString("pay_type");
                    String param=object.optString("pay_param");
                    if(TextUtils.isEmpty(payOrderId)) {
                        ToastUtil.show("支付失败，请稍后重试！");
                    } else if(TextUtils.isEmpty(param)) {
                        ToastUtil.show("支付失败，请稍后重试！");
                    } else {
                        // pay_param is passed unchanged to the WeChat or Alipay SDK, so the chosen
                        // channel sets its format.
                        if("wx".equals(type)) {
                            WeChatLoginManager manager = WeChatLoginManager.getInstance();
                            manager.weChatPay(param, new PayCallback() {
                                @Override
                                public void onPayResult(String act) {
                                    // The result given to the callback is passed on as payType,
                                    // and polling starts at retry 0 whatever that result is.
                                    checkPayResult(act,payOrderId,0);
                                }
                            });
                        } else if("alipay".equals(type)) {
                            PayTask alipay = new PayTask(activity);
                            long s=System.currentTimeMillis();
                            // payV2 blocks until the Alipay flow returns, so polling starts only
                            // after the user leaves the payment screen. The paid state is then
                            // checked with the server rather than taken from payV2's return value.
                            alipay.payV2(param, true);
                            Logger.d("OrderListItemView_", "阿里支付耗时："+(System.currentTimeMillis()-s)+"ms");
                            checkPayResult("alipay",payOrderId,0);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.show("支付失败，请稍后重试！");
            }
        };
        OrderApi.getInstance().payOrder(orderId, callback);
    }
    /**
     * Posted to the main thread; an empty or null URL hides the image but keeps its space.
     */
    private void loadPicture(final String url) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(url)) {
                    picIcon.setVisibility(VISIBLE);
                    Glide.with(activity).load(url).into(picIcon);
                } else {
                    picIcon.setVisibility(INVISIBLE);
                }
            }
        });
    }
    /**
     * A null info returns without posting, so the view keeps showing the previous order. The
     * format and product lookups run on the caller's thread before the UI update is posted.
     */
    public void setOrderInfo(OrderInfo info) {
        this.orderInfo = info;
        if (orderInfo != null) {
            formatInfo = PhotoFormatViewModel.getInstance().findById(orderInfo.spec_id);
            productInfo = ZygoteVM.getInstance().findProductById(orderInfo.product_id);
            Logger.i("OrderListItemView_",  "mFormatInfo=" + formatInfo + ",mProductInfo=" + productInfo);
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    updateUI();
                }
            });
        }
    }
}
