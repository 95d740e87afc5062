/*
 * Logout confirmation popup that slides in with the bottom-bar animation.
 */
package com.albeno.zjzmlp.dialog;

import android.content.Context;
import android.view.View;

import com.albeno.zjzmlp.R;

public class LogoutDialog extends BaseDialog {
    public LogoutDialog(Context context) {
        super(context, R.layout.dialog_log_out);
    }

    @Override
    protected void initViews(View contentView) {
        contentView.findViewById(R.id.txv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm action set by the caller runs before the popup closes; with none
                // set, confirm just closes the popup, as cancel does.
                if(confirmListener!=null){
                    confirmListener.onClick(v);
                }
                popupWindow.dismiss();
            }
        });

        contentView.findViewById(R.id.txv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    @Override
    protected int getAnimStyle() {
        return R.style.anim_pop_bottombar;
    }
}
