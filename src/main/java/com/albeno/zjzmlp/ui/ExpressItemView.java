/*
 * Shows one shipping option as a row with a title and a selection icon. setExpressInfo fills the
 * title at once on the calling thread. The selection mark is set separately by setSelectState, so
 * the owner must call both; until setSelectState runs, the icon is whatever the layout defines.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.ExpressInfo;

public class ExpressItemView extends RelativeLayout {
    private Context context;
    private ExpressInfo expressInfo;
    private TextView titleText;
    private ImageView selectorIcon;

    public ExpressItemView(Context context) {
        this(context, null);
    }

    public ExpressItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ExpressItemView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        this.init(context);
    }

    /**
     * Runs only from setExpressInfo after the info is stored, so expressInfo is the value just
     * passed.
     */
    private void bindData(){
        titleText.setText(expressInfo.title);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_express_item, this);
        initViews();
    }

    private void initViews() {
        titleText = findViewById(R.id.txv_express_title);
        selectorIcon = findViewById(R.id.igv_selector);
    }
    /**
     * Returns the selection icon itself, so callers can change it or listen on it outside
     * setSelectState.
     */
    public ImageView getSelectorIgv() {
        return selectorIcon;
    }
    public void setExpressInfo(ExpressInfo expressInfo) {
        this.expressInfo = expressInfo;
        bindData();
    }
    public void setSelectState(boolean isSelect){
        if(isSelect) {
            selectorIcon.setImageResource(R.mipmap.ic_selected);
        } else{
            selectorIcon.setImageResource(R.mipmap.ic_not_selected);
        }
    }
}
