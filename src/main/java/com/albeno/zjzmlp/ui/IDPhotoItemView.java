/*
 * Shows one ID photo image and is created in code through its single Context constructor.
 * setIDPhoto stores the photo and posts the Glide load to the main thread, where the URL is read
 * when the task runs.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.model.IDPhoto;

public class IDPhotoItemView extends RelativeLayout {
    private Context context;
    private IDPhoto photo;
    private View rootView;
    private ImageView contentImage;

    public IDPhotoItemView(Context context) {
        super(context);
        this.init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.view_idphoto_item, this);
        contentImage = findViewById(R.id.igv_content);
        rootView = findViewById(R.id.rootView);
    }

    public void setIDPhoto(IDPhoto photo) {
        this.photo = photo;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // A null photo or an empty URL loads nothing and leaves whatever image was shown
                // before.
                if (IDPhotoItemView.this.photo != null) {
                    if (!TextUtils.isEmpty(IDPhotoItemView.this.photo.url)) {
                        // Glide is given the stored context, so the request follows that context's
                        // lifecycle.
                        Glide.with(context).load(IDPhotoItemView.this.photo.url).into(contentImage);
                    }
                }
            }
        });
    }
}
