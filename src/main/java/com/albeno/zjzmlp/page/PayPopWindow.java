/*
 * Shows a full-screen payment popup in which the user picks Alipay or WeChat Pay and confirms an
 * order supplied through setPayOrder. Confirming sends the order to OrderApi.createOrder; the
 * reply must carry both an order_id and a pay_param, and the pay_param is handed to the chosen
 * payment SDK. After the SDK returns, queryOrderStatus polls the server for that order and, on a
 * success status, dismisses the popup and opens the home page and then the order detail page. A
 * payInProgress flag blocks a second order while a create request is open, and a loading overlay
 * covers the polling.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.alipay.sdk.app.PayTask;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.callback.PayCallback;
import com.albeno.zjzmlp.login.WeChatLoginManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.vm.OrderApi;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PayPopWindow {
    private Activity activity;

    private RelativeLayout loadingLayout;
    private ImageView alipaySelector;
    private ImageView wechatSelector;
    private TextView confirmPayView;

    private PopupWindow popupWindow;

    /**
     * Read again when the create-order reply arrives, not only when the request is sent, so the
     * selection at reply time decides which SDK receives the pay_param.
     */
    private int selectedPayType = 2;       // 1 = Alipay, 2 = WeChat Pay
    private PayOrderInfo payOrder;
    /**
     * Set just before createOrder and cleared in either create-order callback, so confirm taps in
     * between are ignored; it is cleared as soon as the reply arrives, before the payment SDK or
     * the polling has finished.
     */
    private boolean payInProgress;

    public PayPopWindow(Activity activity) {
        this.activity = activity;
        // Inflated with a null parent, so the layout's own root parameters are dropped and the
        // PopupWindow sizes the view to match its parent in both directions.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.activity_pay, null, false);
        bindViews(contentView);

        // The final true makes the popup focusable, so it takes touch and key input, such as Back,
        // while it is shown.
        popupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
    }

    private void bindViews(View rootView) {
        // The empty area around the payment panel works as a tap-to-dismiss backdrop.
        rootView.findViewById(R.id.view_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        loadingLayout = rootView.findViewById(R.id.rl_loading);

        alipaySelector = rootView.findViewById(R.id.igv_alipay_selector);
        alipaySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting only records the type and swaps the two check images; nothing is sent
                // until confirm is tapped.
                selectedPayType = 1;
                updateSelectorImages();
            }
        });

        wechatSelector = rootView.findViewById(R.id.igv_wechat_selector);
        wechatSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPayType = 2;
                updateSelectorImages();
            }
        });

        confirmPayView = rootView.findViewById(R.id.txv_confirm_pay);
        confirmPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until setPayOrder has supplied an order, and nothing while an
                // earlier create-order request is still open.
                if (payOrder != null && !payInProgress) {
                    // The chosen method is written into the shared order object before sending, so
                    // it stays set on that object for later use.
                    if (selectedPayType == 1) {
                        payOrder.payType = "alipay";
                    } else if (selectedPayType == 2) {
                        payOrder.payType = "";
                    }

                    if (!payOrder.checkValid()) {
                        Logger.d("PayPopWindow_", "" + payOrder.toString());
                    }

                    Callback callback = new Callback() {
                        @Override
                        public void onResponse(Call call, Response response) {
                            payInProgress = false;

                            // Any failure reading or parsing the body leaves jsonObject null,
                            // which leads to the same error toast as a network failure.
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response.body().string());
                            } catch (Exception e) {
                                // Do nothing
                            }
                            Logger.d("PayPopWindow_", "onResponse:" + jsonObject);

                            if (jsonObject == null) {
                                ToastUtil.show("\u4e0b\u5355\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                            } else {
                                Logger.d("PayPopWindow_",
                                        "onResponse: mSelectorFlag" + selectedPayType);
                                // optString returns an empty string for a missing key, so a reply
                                // without order_id or pay_param falls into the isEmpty checks
                                // below instead of throwing.
                                final String orderId = jsonObject.optString("order_id");
                                String payParam = jsonObject.optString("pay_param");
                                if (TextUtils.isEmpty(orderId)) {
                                    ToastUtil.show("\u4e0b\u5355\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                                } else if (TextUtils.isEmpty(payParam)) {
                                    ToastUtil.show("\u4e0b\u5355\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                                } else {
                                    // WeChat results arrive later through PayCallback, and its
                                    // status string is passed on as the payType argument of
                                    // queryOrderStatus.
                                    if (selectedPayType == 2) {
                                        WeChatLoginManager.getInstance().weChatPay(payParam,
                                            new PayCallback() {
                                                @Override
                                                public void onPayResult(String status) {
                                                    // Polling starts at retry 0, which allows up to four
                                                    // order queries in all.
                                                    queryOrderStatus(status, orderId, 0);
                                                }
                                            }
                                        );
                                    } else if (selectedPayType == 1) {
                                        PayTask alipay = new PayTask(activity);
                                        long start = System.currentTimeMillis();
                                        // payV2 blocks until the Alipay flow ends, so the logged
                                        // elapsed time covers the whole payment and polling begins
                                        // only afterwards.
                                        alipay.payV2(payParam, true);
                                        Logger.i("PayPopWindow_",
                                                "\u963f\u91cc\u652f\u4ed8\u8017\u65f6\uff1a" + (System.currentTimeMillis() - start) + "");

                                        // The Alipay result value is not read; the order state is
                                        // taken from the server instead.
                                        queryOrderStatus("alipay", orderId, 0);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            ToastUtil.show("\u4e0b\u5355\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\uff01");
                            payInProgress = false;
                        }
                    };

                    payInProgress = true;
                    Logger.d("PayPopWindow_", "" + payOrder.toString());
                    OrderApi.getInstance().createOrder(payOrder, callback);
                }
            }
        });
    }

    /**
     * Only the dismiss is posted to the main thread; the activity starts run on the calling
     * thread. FLAG_ACTIVITY_CLEAR_TOP finishes activities above an existing HomePageActivity, and
     * the order detail page is then opened on top of it.
     */
    private void onPaySuccess(OrderInfo order) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        });

        Intent intent = new Intent(activity, HomePageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

        OrderDetailActivity.start(activity, order);
    }

    /**
     * Queries the order state from the server, polling up to three more times one second apart.
     */
    private void queryOrderStatus(final String payType, final String orderId, final int retryTime) {
        // Shown on every call, including each retry, and hidden only when polling reaches a final
        // branch or the request fails.
        showLoading();

        OrderApi.getInstance().getOrder(orderId, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed as a JSON array of orders, and only its first element is
                // examined.
                String jsonArray = response.body().string();
                if (TextUtils.isEmpty(jsonArray)) {
                    ToastUtil.show("");
                    hideLoading();
                } else {
                    Logger.d("PayPopWindow_", "<onLocalPayBack> jsonArray" + jsonArray);
                    List<OrderInfo> orderList = new com.google.gson.Gson().fromJson(jsonArray,
                        new com.google.gson.reflect.TypeToken<List<OrderInfo>>(){}.getType());

                    if (orderList == null || orderList.size() == 0) {
                        ToastUtil.show("");
                        hideLoading();
                    } else {
                        OrderInfo order = orderList.get(0);
                        Logger.d("PayPopWindow_",
                                "<onLocalPayBack> retryTime = " + retryTime + ",order=" + order);

                        // A success status ends polling at once, whatever the retry count.
                        if ("success".equals(order.status)) {
                            ToastUtil.show("");
                            onPaySuccess(order);

                            hideLoading();
                        } else if (retryTime < 3) {
                            // The sleep runs on the background executor so no callback thread is
                            // held during the delay; the next call shows the loading layout again,
                            // which is already visible.
                            BackgroundExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        TimeUnit.SECONDS.sleep(1);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    queryOrderStatus(payType, orderId, retryTime + 1);
                                }
                            });
                        } else {
                            // After the last retry, wait_handle is treated like success and opens
                            // the order pages, wait_pay only stops polling, and any other status
                            // just hides the loading layout.
                            if ("wait_pay".equals(order.status)) {
                                ToastUtil.show("");

                                hideLoading();
                            } else if ("wait_handle".equals(order.status)) {
                                ToastUtil.show("");
                                onPaySuccess(order);

                                hideLoading();
                            } else {
                                hideLoading();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                ToastUtil.show("");
                hideLoading();
            }
        });
    }

    /**
     * Any value other than 1 or 2 leaves both images as they are.
     */
    private void updateSelectorImages() {
        if (selectedPayType == 1) {
            alipaySelector.setImageResource(R.mipmap.ic_selected);
            wechatSelector.setImageResource(R.mipmap.ic_not_selected);
        } else if (selectedPayType == 2) {
            alipaySelector.setImageResource(R.mipmap.ic_not_selected);
            wechatSelector.setImageResource(R.mipmap.ic_selected);
        }
    }

    /**
     * Both loading helpers post to the main thread because queryOrderStatus calls them from inside
     * request callbacks and from the background retry task.
     */
    private void showLoading() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideLoading() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadingLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Exposes the window so callers can show it; this class dismisses it itself on a backdrop tap
     * and on payment success.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Must be called before the user confirms, since a confirm tap with no order does nothing; the
     * same object later gets its payType set at confirm time.
     */
    public void setPayOrder(PayOrderInfo payOrder) {
        this.payOrder = payOrder;
    }

}
