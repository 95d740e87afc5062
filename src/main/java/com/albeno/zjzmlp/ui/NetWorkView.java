/*
 * Inflates a network-error layout into itself and lets callers show or hide the whole view; hide
 * uses GONE, so the hidden view takes no space in its parent.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.albeno.zjzmlp.R;

public class NetWorkView extends RelativeLayout {

    public NetWorkView(Context context) {
        this(context, null);
    }

    public NetWorkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetWorkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_net_error, this);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Only changes visibility; the layout inflated in init is shown again as it was.
     */
    public void show() {
        setVisibility(VISIBLE);
    }

}
