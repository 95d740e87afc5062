/*
 * Photo-taking hint popup whose only control is a confirm button that closes it.
 */
package com.albeno.zjzmlp.dialog;

import android.content.Context;
import android.view.View;

import com.albeno.zjzmlp.R;

/**
 * 拍照提示dialog
 */
public class TakePhotoHintDialog extends BaseDialog {
    private View confirmView;
    public TakePhotoHintDialog(Context context) {
        super(context, R.layout.dialog_take_photo_hint);
    }

    @Override
    protected void initViews(View contentView) {
        // Found inside initViews, which the base constructor calls, so the field carries no
        // initializer.
        confirmView=contentView.findViewById(R.id.txv_confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
