/*
 * Common title bar with a back button that finishes the hosting activity, a title, a divider and
 * an optional left text action. The context is cast to BaseActivity, so the bar must live in a
 * BaseActivity; any other context throws ClassCastException during construction. Callers adjust
 * the bar through the show, hide and set methods after inflation.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;

public class TitleView extends RelativeLayout {
    private BaseActivity activity;
    private TextView titleText;
    private View divider;
    private TextView leftText;
    private View backButton;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context) {
        activity = (BaseActivity) context;
        LayoutInflater.from(activity).inflate(R.layout.view_common_title,this);
        initViews();
    }

    private void initViews() {
        backButton=findViewById(R.id.ll_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back area always closes the hosting activity directly.
                activity.finish();
            }
        });
        titleText=findViewById(R.id.txv_title);
        divider=findViewById(R.id.view_divider);
        leftText=findViewById(R.id.txv_left_txv);
    }
    public void showBackButton(){
        backButton.setVisibility(View.VISIBLE);
    }
    public void hideDivider(){
        divider.setVisibility(View.INVISIBLE);
    }
    /**
     * Only attaches the listener; the left text becomes visible only through one of the
     * setLeftText methods.
     */
    public void setLeftClickListener(OnClickListener listener) {
        leftText.setOnClickListener(listener);
    }

    /**
     * Setting the left text, from a resource or from a string, also makes it visible, and nothing
     * in this class hides it again.
     */
    public void setLeftText(int textRes){
        leftText.setText(textRes);
        leftText.setVisibility(View.VISIBLE);
    }
    public void setLeftText(String text){
        leftText.setText(text);
        leftText.setVisibility(View.VISIBLE);
    }

    public void setTitle(int titleRes){
        titleText.setText(titleRes);
    }
    public void setTitle(String title){
        titleText.setText(title);
    }
}
