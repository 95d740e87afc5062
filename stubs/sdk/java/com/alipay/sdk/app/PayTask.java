// Stand-in for com.alipay.sdk.app.PayTask of Alipay's app payment SDK, which no registry serves.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay's payment call. There is no Alipay here: every payment answers that the user cancelled
 * (resultStatus 6001). A payment is recorded by the backend, as the payment provider tells it.
 */
public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Pays the signed order string. Answers with resultStatus, result and memo, as Alipay does.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // orderInfo and showPayLoading are ignored, whereas Alipay's payV2 starts a payment for
        // that order.
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "6001");
        answer.put("memo", "用户中途取消");
        answer.put("result", "");
        return answer;
    }
}
