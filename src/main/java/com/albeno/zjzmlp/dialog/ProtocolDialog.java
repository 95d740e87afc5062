/*
 * Popup that shows the protocol text from dialog_protocol; it only keeps a reference to that text
 * view and adds no buttons or animation.
 */
package com.albeno.zjzmlp.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.R;

public class ProtocolDialog extends BaseDialog {
    private TextView protocolText;
    public ProtocolDialog(Context context) {
        super(context, R.layout.dialog_protocol);
    }

    @Override
    protected void initViews(View contentView) {
        protocolText=contentView.findViewById(R.id.txv_protocol);

    }


}
