/*
 * Shows the about page: it sets the title, prints the version name and version code joined by an
 * underscore, shows debug info in a toast on a long press of that text, and opens the protocol
 * dialog on a tap. onCreate must set the layout before initViews, because every findViewById
 * lookup depends on it.
 */
package com.albeno.zjzmlp.page;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.dialog.ProtocolDialog;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.ui.TitleView;

public class AboutUsActivity extends BaseActivity {

    private TitleView titleView;
    private TextView versionInfoView;
    private TextView protocolView;

    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.setTitle(R.string.about_us);

        versionInfoView = findViewById(R.id.txv_version_info);
        protocolView = findViewById(R.id.txv_protocol);

        // Example: version name 1.2 with code 12 gives the label followed by "1.2_12".
        versionInfoView.setText("版本信息：" + AppInfo.getInstance().getVersionName() + "_" + AppInfo.getInstance().getVersionCode());
        versionInfoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ToastUtil.show(AppInfo.getInstance().getDebugInfo());
                // Returning true consumes the long press, so no ordinary click is delivered after
                // it.
                return true;
            }
        });

        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProtocolDialog(AboutUsActivity.this).show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initViews();
    }
}
