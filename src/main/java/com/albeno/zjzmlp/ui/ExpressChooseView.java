/*
 * A vertical list of shipping options read from ExpressManager, one row per option, with one
 * selected option whose note appears below the rows. init inflates the layout, copies the options,
 * selects the first and calls buildItems, which adds a row per option, marks the first row
 * selected and fixes this view's height from the row count. Tapping a row's selector marks only
 * that row, updates the selection and note, and notifies the listener. getExpressId and getPrice
 * read the current selection.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.listener.OnChangeListener;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.manager.ExpressManager;
import com.albeno.zjzmlp.model.ExpressInfo;

import java.util.ArrayList;
import java.util.List;

public class ExpressChooseView extends LinearLayout {

    private Context context;
    private LinearLayout contentLayout;
    /**
     * Snapshot of the manager's options taken once in init; the rows are not rebuilt if the
     * manager changes later.
     */
    private List<ExpressInfo> expressList = new ArrayList<>();
    /**
     * Rows in the same order as expressList; the click handler walks this list to keep exactly one
     * row selected.
     */
    private List<ExpressItemView> itemViews = new ArrayList<>();
    private TextView noteText;
    private ExpressInfo selectedExpress;
    private OnChangeListener listener;

    public ExpressChooseView(Context context) {
        this(context, null);
    }

    public ExpressChooseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpressChooseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void buildItems() {
        LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppStartup.dp(46f));
        for (final ExpressInfo expressInfo : expressList) {
            final ExpressItemView item = new ExpressItemView(context);
            item.setExpressInfo(expressInfo);
            // Only the selector image reacts to taps, not the whole row.
            item.getSelectorIgv().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (ExpressItemView itemView : itemViews) {
                        if (itemView == item) {
                            itemView.setSelectState(true);
                        } else {
                            itemView.setSelectState(false);
                        }
                    }
                    selectedExpress = expressInfo;
                    // The listener runs before the note text changes, but selectedExpress is
                    // already updated, so it can read the new getPrice and getExpressId.
                    if (listener != null) {
                        listener.onChange();
                    }

                    noteText.setText(selectedExpress.note);
                }
            });
            contentLayout.addView(item, itemLayoutParams);
            itemViews.add(item);
            // The first row added starts selected, matching selectedExpress = expressList.get(0)
            // set in init.
            if (itemViews.size() == 1) {
                item.setSelectState(true);
            } else {
                item.setSelectState(false);
            }
        }

        // 46dp per item plus 37dp for the note area
        int tmpHeight = 46 * itemViews.size();
        tmpHeight += 37;
        // Converts the dp total to pixels once, e.g. 3 options give 46*3 + 37 = 175 dp.
        tmpHeight = AppStartup.dp(tmpHeight);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, tmpHeight);
        // Replaces this view's layout params with a fixed height, overriding any height from XML;
        // with no options the height is only the 37 dp note area.
        setLayoutParams(layoutParams);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(this.context).inflate(R.layout.view_express_choose, this);

        contentLayout = findViewById(R.id.ll_content);
        noteText = findViewById(R.id.txv_express_note);

        expressList.clear();
        expressList.addAll(ExpressManager.getInstance().getExpressInfos());

        // With no options selectedExpress stays null, so getExpressId returns "" and getPrice
        // returns 0.
        if (expressList.size() > 0) {
            selectedExpress = expressList.get(0);
            noteText.setText(selectedExpress.note);
        }

        // Must run after contentLayout and noteText are found, since it adds rows to one and its
        // click handlers write to the other.
        buildItems();
    }

    public String getExpressId() {
        // Returns "" (no express, as in PayOrderInfo) when nothing is selected.
        return selectedExpress == null ? "" : selectedExpress.id;
    }

    public double getPrice() {
        return selectedExpress == null ? 0 : selectedExpress.price;
    }

    /**
     * Called after each selector tap, so the caller can re-read getPrice or getExpressId.
     */
    public void setNotify(OnChangeListener listener) {
        this.listener = listener;
    }

}
