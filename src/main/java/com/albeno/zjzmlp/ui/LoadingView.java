/*
 * Plays a loading animation by posting frame bitmaps, decoded from the frameResIds drawables, onto
 * an ImageView. init inflates the layout and starts the loop at once. A background runnable walks
 * the frame list, posting one decode-and-set per frame to the main thread and sleeping between
 * frames, until stopped is set, the weak reference is empty, or a newer runnable has replaced it
 * in loop. onDetachedFromWindow and stop set stopped; onAttachedToWindow starts a fresh loop only
 * while imageView is still set.
 */
package com.albeno.zjzmlp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.MainThreadExecutor;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Frame-by-frame loading animation paced from a background thread. It starts as soon as the view
 * is constructed, stops when the view leaves its window and starts again when it comes back.
 */
public class LoadingView extends LinearLayout {

    /**
     * Kept until stop() clears it; onAttachedToWindow reads null here as stopped for good.
     */
    private ImageView imageView;
    /**
     * The loop reaches the ImageView only through this, checking it at the start of each pass
     * through the frames; once it reads null the loop ends.
     */
    private WeakReference<ImageView> imageRef;
    /**
     * Set by stop() and when the view leaves its window. The loop checks it before each frame.
     */
    private volatile boolean stopped = false;
    /**
     * The loop last started; an older loop still waiting out a frame when the view comes back ends.
     */
    private volatile Runnable loop;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_loading, this);
        imageView = findViewById(R.id.imageView);
        imageRef = new WeakReference<>(imageView);
        // Starts while the view may not be attached yet; the posted frames set the bitmap whether
        // or not it is on screen.
        startAnimation();
    }

    /**
     * Drawable ids played in array order, 179 of them; after the last one the loop starts again
     * from the first.
     */
    private static final int[] frameResIds = new int[]{
            R.drawable.loading_png_1001,
            R.drawable.loading_png_1002,
            R.drawable.loading_png_1003,
            R.drawable.loading_png_1004,
            R.drawable.loading_png_1005,
            R.drawable.loading_png_1006,
            R.drawable.loading_png_1007,
            R.drawable.loading_png_1008,
            R.drawable.loading_png_1009,
            R.drawable.loading_png_1010,
            R.drawable.loading_png_1011,
            R.drawable.loading_png_1012,
            R.drawable.loading_png_1013,
            R.drawable.loading_png_1014,
            R.drawable.loading_png_1015,
            R.drawable.loading_png_1016,
            R.drawable.loading_png_1017,
            R.drawable.loading_png_1018,
            R.drawable.loading_png_1019,
            R.drawable.loading_png_1020,
            R.drawable.loading_png_1021,
            R.drawable.loading_png_1022,
            R.drawable.loading_png_1023,
            R.drawable.loading_png_1024,
            R.drawable.loading_png_1025,
            R.drawable.loading_png_1026,
            R.drawable.loading_png_1027,
            R.drawable.loading_png_1028,
            R.drawable.loading_png_1029,
            R.drawable.loading_png_1030,
            R.drawable.loading_png_1031,
            R.drawable.loading_png_1032,
            R.drawable.loading_png_1033,
            R.drawable.loading_png_1034,
            R.drawable.loading_png_1035,
            R.drawable.loading_png_1036,
            R.drawable.loading_png_1037,
            R.drawable.loading_png_1038,
            R.drawable.loading_png_1039,
            R.drawable.loading_png_1040,
            R.drawable.loading_png_1041,
            R.drawable.loading_png_1042,
            R.drawable.loading_png_1043,
            R.drawable.loading_png_1044,
            R.drawable.loading_png_1045,
            R.drawable.loading_png_1046,
            R.drawable.loading_png_1047,
            R.drawable.loading_png_1048,
            R.drawable.loading_png_1049,
            R.drawable.loading_png_1050,
            R.drawable.loading_png_1051,
            R.drawable.loading_png_1052,
            R.drawable.loading_png_1053,
            R.drawable.loading_png_1054,
            R.drawable.loading_png_1055,
            R.drawable.loading_png_1056,
            R.drawable.loading_png_1057,
            R.drawable.loading_png_1058,
            R.drawable.loading_png_1059,
            R.drawable.loading_png_1060,
            R.drawable.loading_png_1061,
            R.drawable.loading_png_1062,
            R.drawable.loading_png_1063,
            R.drawable.loading_png_1064,
            R.drawable.loading_png_1065,
            R.drawable.loading_png_1066,
            R.drawable.loading_png_1067,
            R.drawable.loading_png_1068,
            R.drawable.loading_png_1069,
            R.drawable.loading_png_1070,
            R.drawable.loading_png_1071,
            R.drawable.loading_png_1072,
            R.drawable.loading_png_1073,
            R.drawable.loading_png_1074,
            R.drawable.loading_png_1075,
            R.drawable.loading_png_1076,
            R.drawable.loading_png_1077,
            R.drawable.loading_png_1078,
            R.drawable.loading_png_1079,
            R.drawable.loading_png_1080,
            R.drawable.loading_png_1081,
            R.drawable.loading_png_1082,
            R.drawable.loading_png_1083,
            R.drawable.loading_png_1084,
            R.drawable.loading_png_1085,
            R.drawable.loading_png_1086,
            R.drawable.loading_png_1087,
            R.drawable.loading_png_1088,
            R.drawable.loading_png_1089,
            R.drawable.loading_png_1090,
            R.drawable.loading_png_1091,
            R.drawable.loading_png_1092,
            R.drawable.loading_png_1093,
            R.drawable.loading_png_1094,
            R.drawable.loading_png_1095,
            R.drawable.loading_png_1096,
            R.drawable.loading_png_1097,
            R.drawable.loading_png_1098,
            R.drawable.loading_png_1099,
            R.drawable.loading_png_1100,
            R.drawable.loading_png_1101,
            R.drawable.loading_png_1102,
            R.drawable.loading_png_1103,
            R.drawable.loading_png_1104,
            R.drawable.loading_png_1105,
            R.drawable.loading_png_1106,
            R.drawable.loading_png_1107,
            R.drawable.loading_png_1108,
            R.drawable.loading_png_1109,
            R.drawable.loading_png_1110,
            R.drawable.loading_png_1111,
            R.drawable.loading_png_1112,
            R.drawable.loading_png_1113,
            R.drawable.loading_png_1114,
            R.drawable.loading_png_1115,
            R.drawable.loading_png_1116,
            R.drawable.loading_png_1117,
            R.drawable.loading_png_1118,
            R.drawable.loading_png_1119,
            R.drawable.loading_png_1120,
            R.drawable.loading_png_1121,
            R.drawable.loading_png_1122,
            R.drawable.loading_png_1123,
            R.drawable.loading_png_1124,
            R.drawable.loading_png_1125,
            R.drawable.loading_png_1126,
            R.drawable.loading_png_1127,
            R.drawable.loading_png_1128,
            R.drawable.loading_png_1129,
            R.drawable.loading_png_1130,
            R.drawable.loading_png_1131,
            R.drawable.loading_png_1132,
            R.drawable.loading_png_1133,
            R.drawable.loading_png_1134,
            R.drawable.loading_png_1135,
            R.drawable.loading_png_1136,
            R.drawable.loading_png_1137,
            R.drawable.loading_png_1138,
            R.drawable.loading_png_1139,
            R.drawable.loading_png_1140,
            R.drawable.loading_png_1141,
            R.drawable.loading_png_1142,
            R.drawable.loading_png_1143,
            R.drawable.loading_png_1144,
            R.drawable.loading_png_1145,
            R.drawable.loading_png_1146,
            R.drawable.loading_png_1147,
            R.drawable.loading_png_1148,
            R.drawable.loading_png_1149,
            R.drawable.loading_png_1150,
            R.drawable.loading_png_1151,
            R.drawable.loading_png_1152,
            R.drawable.loading_png_1153,
            R.drawable.loading_png_1154,
            R.drawable.loading_png_1155,
            R.drawable.loading_png_1156,
            R.drawable.loading_png_1157,
            R.drawable.loading_png_1158,
            R.drawable.loading_png_1159,
            R.drawable.loading_png_1160,
            R.drawable.loading_png_1161,
            R.drawable.loading_png_1162,
            R.drawable.loading_png_1163,
            R.drawable.loading_png_1164,
            R.drawable.loading_png_1165,
            R.drawable.loading_png_1166,
            R.drawable.loading_png_1167,
            R.drawable.loading_png_1168,
            R.drawable.loading_png_1169,
            R.drawable.loading_png_1170,
            R.drawable.loading_png_1171,
            R.drawable.loading_png_1172,
            R.drawable.loading_png_1173,
            R.drawable.loading_png_1174,
            R.drawable.loading_png_1175,
            R.drawable.loading_png_1176,
            R.drawable.loading_png_1177,
            R.drawable.loading_png_1178,
            R.drawable.loading_png_1179
    };

    // Cycles through the frames on a background thread, one frame about every 33 ms, until stopped
    private void startAnimation() {
        // Assigning loop inside the call makes this runnable the current loop before it runs, so
        // its loop == this checks pass and an older loop's checks fail.
        BackgroundExecutor.getInstance().execute(loop = new Runnable() {
            @Override
            public void run() {
                while (imageRef.get() != null && !stopped && loop == this) {
                    // Held strongly for the rest of the pass, so the ImageView stays reachable
                    // until the pass returns or finishes.
                    final ImageView frameView = imageRef.get();
                    for (int index = 0; index < frameResIds.length; index++) {
                        // Checked before every frame, so stop(), detaching or a newer loop ends
                        // this one within about one frame, roughly 33 ms.
                        if (stopped || loop != this) {
                            return;
                        }
                        // Copied to a final local so the posted runnable captures this frame's id
                        // and not the changing index.
                        final int resId = frameResIds[index];
                        MainThreadExecutor.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Decoding runs on the main thread, one full bitmap per frame,
                                    // using the application's resources rather than the view's
                                    // context.
                                    Bitmap bitmap = BitmapFactory.decodeResource(IDPhotoApp.instance.getResources(), resId);
                                    frameView.setImageBitmap(bitmap);
                                } catch (Exception exception) {
                                }
                            }
                        });
                        try {
                            // Paces the posting, not the drawing: a frame is queued about every 33
                            // ms, roughly 30 per second, so 179 frames take about 179 * 33 = 5907
                            // ms per cycle.
                            TimeUnit.MILLISECONDS.sleep(33);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged and the loop moves to the next frame; it
                            // does not end the loop.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A loop stopped by leaving the window starts again; one ended by stop() does not.
        if (stopped && imageView != null) {
            // Cleared before startAnimation so the new loop's first check passes; the new
            // assignment to loop also ends any older loop still sleeping between frames.
            stopped = false;
            startAnimation();
        }
    }

    /**
     * Ends the loop before its next frame, so the loop no longer holds this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopped = true;
        super.onDetachedFromWindow();
    }

    /**
     * Ends the loop for good: clearing imageView makes onAttachedToWindow skip the restart. The
     * ImageView itself stays in the layout showing its last frame.
     */
    public void stop() {
        stopped = true;
        imageView = null;
    }

}
