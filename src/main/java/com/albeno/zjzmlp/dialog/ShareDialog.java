/*
 * Share sheet popup with four targets: the two WeChat scenes go through WeChatLoginManager, and QQ
 * and Qzone go through QQLoginManager using the activity last resumed. Tapping a share target
 * leaves the popup open; only cancel closes it.
 */
package com.albeno.zjzmlp.dialog;

import android.content.Context;
import android.view.View;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.login.QQLoginManager;
import com.albeno.zjzmlp.login.WeChatLoginManager;

public class ShareDialog extends BaseDialog {
    /**
     * These fields hold the share rows found in initViews; they have no initializer because
     * initViews runs inside the base constructor.
     */
    private View wxLayout,momentsLayout,qqLayout,qzoneLayout;
    public ShareDialog(Context context) {
        super(context, R.layout.dialog_share);
    }

    @Override
    protected void initViews(View contentView) {
        contentView.findViewById(R.id.txv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        wxLayout=contentView.findViewById(R.id.rl_share_wx);
        momentsLayout=contentView.findViewById(R.id.rl_share_moments);
        qqLayout=contentView.findViewById(R.id.rl_share_qq);
        qzoneLayout=contentView.findViewById(R.id.rl_share_qzone);

        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WXSceneSession sends the webpage to a single chat; the moments button below uses
                // WXSceneTimeline.
                WeChatLoginManager.getInstance().shareWebpage(SendMessageToWX.Req.WXSceneSession);
            }
        });

        momentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeChatLoginManager.getInstance().shareWebpage(SendMessageToWX.Req.WXSceneTimeline);
            }
        });

        qqLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentActivity returns the last resumed BaseActivity from a weak reference,
                // so it can be null if that activity was collected.
                QQLoginManager.getInstance().shareToQQ(BaseActivity.getCurrentActivity());
            }
        });

        qzoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QQLoginManager.getInstance().shareToQzone(BaseActivity.getCurrentActivity());
            }
        });
    }

    @Override
    protected int getAnimStyle() {
        return R.style.anim_pop_bottombar;
    }
}
