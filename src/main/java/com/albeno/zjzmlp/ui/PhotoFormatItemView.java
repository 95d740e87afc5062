/*
 * Shows one photo format as a card with icon, name and size, on either a selected or a normal
 * background. setData and the overridden setSelected each store their value and call refresh.
 * refresh rebuilds the whole display from the two fields, so the two setters may be called in any
 * order.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.IDPhotoItem;

public class PhotoFormatItemView extends RelativeLayout {
    private Context context;
    private View itemRoot;
    private ImageView iconView;
    private TextView nameText;
    private TextView sizeText;

    private IDPhotoItem photoItem;
    private boolean selected;

    public PhotoFormatItemView(Context context) {
        this(context, null);
    }

    public PhotoFormatItemView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoFormatItemView(Context context, AttributeSet attr, int defaultStyle) {
        super(context, attr, defaultStyle);
        this.init(context);
    }

    /**
     * Before setData, or after setData(null), the card is INVISIBLE and keeps its space, but the
     * background still follows the selected flag; calling refresh from init hides the card until
     * data arrives.
     */
    private void refresh() {
        if (photoItem == null) {
            this.setVisibility(INVISIBLE);
        } else {
            this.setVisibility(VISIBLE);
            // An empty icon URL shows the bundled default icon instead of starting a Glide load.
            if(TextUtils.isEmpty(photoItem.icon)){
                iconView.setImageResource(R.mipmap.ic_default_icon);
            } else{
                Glide.with(context).load(photoItem.icon).into(iconView);
            }
            nameText.setText(photoItem.title);
            sizeText.setText(photoItem.size);
        }
        if (selected) {
            itemRoot.setBackgroundResource(R.drawable.shape_photo_format_item_selected_bg);
        } else {
            itemRoot.setBackgroundResource(R.drawable.shape_photo_format_item_bg);
        }
    }

    private void init(Context context) {
        this.context = context;
        View view = LayoutInflater.from(this.context).inflate(R.layout.view_photo_format_item, this);
        itemRoot = view.findViewById(R.id.rl_root);
        iconView = view.findViewById(R.id.igv_icon);
        nameText = view.findViewById(R.id.txv_name);
        sizeText = view.findViewById(R.id.txv_size);
        refresh();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void setData(IDPhotoItem photoItem) {
        this.photoItem = photoItem;
        refresh();
    }
    /**
     * Keeps the selection in this class's own field and does not call super, so the View's
     * built-in selected state, and any drawable state that depends on it, stays unchanged.
     */
    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
        refresh();
    }

}
