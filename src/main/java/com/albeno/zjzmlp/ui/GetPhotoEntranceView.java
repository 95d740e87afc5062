/*
 * Shows a product entry with an icon, a title and a price. The constructors inflate the layout and
 * find the three child views. setProductInfo stores the product, then fills in the title, a
 * yuan-prefixed price and, when the icon URL is not empty, a circle-cropped image loaded by Glide.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.IDPhotoProduct;

public class GetPhotoEntranceView extends RelativeLayout {

    private ImageView iconImage;
    private TextView titleText;
    private TextView priceText;
    private Context context;
    /**
     * Null until setProductInfo; getProductInfo returns whatever was last set.
     */
    private IDPhotoProduct product;

    public GetPhotoEntranceView(Context context) {
        this(context, null);
    }

    public GetPhotoEntranceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GetPhotoEntranceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void findViews() {
        iconImage = findViewById(R.id.igv_icon);
        titleText = findViewById(R.id.txv_title);
        priceText = findViewById(R.id.txv_price);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_pay_entrance, this);
        findViews();
    }

    public IDPhotoProduct getProductInfo() {
        return product;
    }

    /**
     * Shows a local drawable; a later setIcon with a non-empty URL replaces it.
     */
    public void setDefaultIcon(int resId) {
        iconImage.setImageResource(resId);
    }

    /**
     * A null or empty URL leaves the current image in place, such as one from setDefaultIcon.
     * Otherwise Glide loads the URL with the CircleCrop transform applied.
     */
    public void setIcon(String iconUrl) {
        if (!TextUtils.isEmpty(iconUrl)) {
            Glide.with(context).load(iconUrl)
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(iconImage);
        }
    }


    public void setPrice(String price) {
        priceText.setText(price);
    }

    /**
     * info must not be null because its fields are read directly. The price is shown as the ¥ sign
     * followed by info.price with no formatting, e.g. 25 becomes ¥25, and an empty icon URL keeps
     * the current image.
     */
    public void setProductInfo(IDPhotoProduct info) {
        this.product = info;
        setTitle(info.title);
        setPrice("\u00a5" + info.price);
        setIcon(info.icon);
    }

    public void setTitle(String title) {
        titleText.setText(title);
    }
}
