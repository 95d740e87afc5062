/*
 * Stacks HorizontalItemView rows from top to bottom; each row added with addItem is sized to its
 * own content.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class HorizontalItemListView extends LinearLayout {

    public HorizontalItemListView(Context context) {
        this(context, null);
    }

    public HorizontalItemListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalItemListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void addItem(HorizontalItemView itemView) {
        // Each row goes after the existing children, with wrap_content as both its width and
        // height.
        addView(itemView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

}
