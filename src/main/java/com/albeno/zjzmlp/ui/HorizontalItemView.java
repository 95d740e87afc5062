/*
 * Inflates a row with a single text view and lets callers set its text from either a string
 * resource id or a plain string.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;

public class HorizontalItemView extends RelativeLayout {
    private TextView contentText;
    public HorizontalItemView(Context context) {
        this(context, null);
    }

    public HorizontalItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public HorizontalItemView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        this.init(context);
    }

    private void init(Context context) {
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // the lookup searches the inflated children.
        View view=LayoutInflater.from(context).inflate(R.layout.view_horizontal_item,this);
        contentText=view.findViewById(R.id.txv_content);
    }
    public void setItemText(int textRes){
        contentText.setText(textRes);
    }
    public void setItemText(String text){
        contentText.setText(text);
    }
}
