/*
 * Feedback form. Tapping submit reads the content and contact fields and rejects empty content. It
 * posts both as JSON through the shared HTTP client. Any reply that parses as JSON is shown as its
 * message field and closes the page. A network failure or a reply that cannot be parsed shows a
 * failure toast and keeps the page open.
 */
package com.albeno.zjzmlp.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.ui.TitleView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户反馈页面
 * Feedback page: sends the content and optional contact as JSON, then closes when the server
 * replies.
 */
public class FeedbackActivity extends BaseActivity {

    private EditText feedbackEdit;
    private EditText contactEdit;
    private TextView submitView;
    private TitleView titleView;

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle("用户反馈");

        feedbackEdit = findViewById(R.id.edt_feedback);
        contactEdit = findViewById(R.id.edt_contact_info);

        submitView = findViewById(R.id.txv_commit_feedback);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        // Not trimmed, so content made only of spaces still counts as non-empty and is sent.
        String feedback = "" + feedbackEdit.getText();
        if (TextUtils.isEmpty(feedback)) {
            ToastUtil.show("反馈内容不能为空");
            return;
        }

        // Contact is optional and is sent as typed, even when empty.
        String contact = "" + contactEdit.getText();
        JSONObject feedbackObject = new JSONObject();

        try {
            feedbackObject.put("contact", contact);
            feedbackObject.put("content", feedback);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String bodyStr = feedbackObject.toString();
        Logger.d("FeedbackActivity_", "requestBody:" + bodyStr);
        // The JSON request is built and queued here instead of through HttpClient.postJson.
        RequestBody body = RequestBody.create(HttpClient.JSON_MEDIA_TYPE, bodyStr);
        // The request is built as a POST through the shared client, so it uses the same client and
        // request setup as the other pages.
        Request request = HttpClient.getInstance().buildPost("https://api.idphoto.example/api/feedback", body);
        HttpClient.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only a toast; the page and the typed text stay, so the user can submit again.
                ToastUtil.show("反馈失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject result = null;
                try {
                    result = new JSONObject(response.body().string());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Logger.d("FeedbackActivity_", "onResponse:" + result);
                // The HTTP status is not checked: any JSON reply counts as done and shows its
                // message field, while an unparsed body counts as failure.
                if (result == null) {
                    ToastUtil.show("反馈失败");
                } else {
                    ToastUtil.show(result.optString("message"));
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        initViews();
    }
}
