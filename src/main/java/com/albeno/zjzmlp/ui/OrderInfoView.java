/*
 * Summarises one ID-photo order: a photo thumbnail, the format's title and size, the price and a
 * copy count with minus and plus buttons. Each setter stores its value and posts the matching view
 * update to the main thread. The buttons change count, refresh the price text and notify the
 * listener. getPrice computes the total from the product's base price and per-extra-copy price,
 * and getCount gives the number of copies.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.listener.OnChangeListener;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoProduct;

public class OrderInfoView extends RelativeLayout {

    private Context context;

    private ImageView orderIcon;
    private TextView formatTitleText;
    private TextView sizeColorText;
    private TextView printInfoText;
    private TextView priceText;
    private ImageView minusImage;
    private TextView countText;
    private ImageView addImage;

    private IDPhotoProduct product;
    private IDPhotoItem formatItem;
    private String photoUrl;

    /**
     * Number of copies, kept at 1 or more; the minus button does not go below 1.
     */
    private int count = 1;
    private OnChangeListener listener;

    public OrderInfoView(Context context) {
        this(context, null);
    }

    public OrderInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void bindViews() {
        orderIcon = findViewById(R.id.igv_order_icon);
        formatTitleText = findViewById(R.id.txv_format_info_title);
        sizeColorText = findViewById(R.id.txv_format_info_size_color);
        printInfoText = findViewById(R.id.txv_print_info);
        priceText = findViewById(R.id.txv_price);
        minusImage = findViewById(R.id.igv_minus);
        countText = findViewById(R.id.txv_count);
        addImage = findViewById(R.id.igv_add);

        minusImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the minimum the count is held at 1 and a toast says one copy is the default;
                // the listener is not called because nothing changed.
                if (count <= 1) {
                    count = 1;
                    ToastUtil.show("默认一份");
                } else {
                    count--;
                    refreshPrice();
                    if (listener != null) {
                        listener.onChange();
                    }
                }
            }
        });

        addImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                count++;
                refreshPrice();
                if (listener != null) {
                    listener.onChange();
                }
            }
        });
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_order_info, this);
        bindViews();
    }

    private void loadIcon() {
        // Posted to the main thread because Glide's into() must run there; photoUrl is read when
        // the runnable runs, so the latest URL is loaded.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                Glide.with(context).load(photoUrl).into(orderIcon);
            }
        });
    }

    private void refreshFormatInfo() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // A null format item leaves the previous title and size text in place.
                if (formatItem != null) {
                    formatTitleText.setText(formatItem.title);
                    sizeColorText.setText(formatItem.size);
                }
            }
        });
    }

    private void refreshPrice() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Without a product neither text is updated, so count changes made before
                // setProduct show only once it is called.
                if (product != null) {
                    // Two decimals in the default locale, e.g. a total of 9.9 shows as ¥9.90.
                    priceText.setText("¥" + String.format("%.2f", getPrice()));
                    countText.setText("" + count);
                }
            }
        });
    }

    public int getCount() {
        return count;
    }

    /**
     * The base price covers the first copy and each extra copy adds append_price: price 20,
     * append_price 5 and count 3 give 20 + 2 * 5 = 30.
     */
    public double getPrice() {
        double totalPrice = 0;
        if (product != null) {
            // Both fields are parsed as doubles; if either is null or not a number the error is
            // logged and 0 is returned.
            try {
                double appendPrice = Double.valueOf(product.append_price);
                double price = Double.valueOf(product.price);
                totalPrice = price + (count - 1) * appendPrice;
                Logger.i("OrderInfoView_", "appendPrice=" + appendPrice + "|price=" + price + "|mCount=" + count + "|totalPrice=" + totalPrice);
            } catch (Throwable e) {
                Logger.e("OrderInfoView_", e.getMessage());
            }
        }
        return totalPrice;
    }

    public void setFormatInfo(IDPhotoItem formatItem) {
        this.formatItem = formatItem;
        refreshFormatInfo();
    }

    public void setIDPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
        loadIcon();
    }

    public void setNotify(OnChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Also redraws the count text, which stays unchanged until a product is set.
     */
    public void setProduct(IDPhotoProduct product) {
        this.product = product;
        refreshPrice();
    }

}
