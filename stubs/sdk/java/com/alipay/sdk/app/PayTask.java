// Stand-in for com.alipay.sdk.app.PayTask of Alipay's app payment SDK, which no registry serves.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Alipay's payment call. There is no Alipay here: every payment answers that the user cancelled
 * (resultStatus 6001). Only a test may make it answer paid (resultStatus 9000), through
 * {@link #setPaidForTest(boolean)}.
 */
public class PayTask {

    private static volatile boolean paidForTest = false;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: true makes every later payment answer paid, false (the start) unpaid.
     */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * Pays the signed order string. Answers with resultStatus, result and memo, as Alipay does.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> answer = new HashMap<>();
        if (paidForTest) {
            answer.put("resultStatus", "9000");
            answer.put("memo", "");
        } else {
            answer.put("resultStatus", "6001");
            answer.put("memo", "用户中途取消");
        }
        answer.put("result", "");
        return answer;
    }
}
