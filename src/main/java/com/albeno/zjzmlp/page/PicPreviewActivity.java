/*
 * Previews a photo taken on TakePhotoActivity, lets the user toggle a GPU beauty filter, and
 * uploads the chosen image to make an ID photo for the selected size spec. parseIntent takes the
 * bitmap from TakePhotoActivity.capturedBitmap and the spec from the Intent, and showPreview puts
 * the bitmap in both the filtered and the plain view, whose visibility the beauty buttons swap.
 * Confirm runs uploadPhoto on a background thread, which downsamples and Base64-encodes the image
 * and sends it with the spec id. A response with a pic_id opens ColorSelectActivity with the
 * parsed result, and showProgress moves spinner changes back to the main thread.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import okhttp3.Callback;
import okhttp3.Response;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.BeautyFilter;
import com.albeno.zjzmlp.util.BitmapUtil;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.NetworkUtil;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.model.IDPhoto;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoMakeResult;
import com.albeno.zjzmlp.ui.LoadingView;
import com.albeno.zjzmlp.vm.PhotoApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import okhttp3.Call;

public class PicPreviewActivity extends Activity {

    // flag if beauty switch opened
    private boolean beautyEnabled = false;
	// 选中的尺寸信息
	private IDPhotoItem photoItem;
    // 原图
    private Bitmap originalBitmap;
    // UI
    private GPUImageView previewView;
    private ImageView originalView;
    private ImageView confirmView;
    private ImageView cancelView;
    private RelativeLayout progressLayout;
    private LoadingView errorView;
    private View beautyButton;
    private View closeBeautyButton;

    /**
     * The beauty handlers use previewView and originalView, which are assigned further down; they
     * only run on a click, after this method has returned.
     */
    private void bindViews() {
        closeBeautyButton = findViewById(R.id.igv_close_beauty);
        closeBeautyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning beauty off only swaps visibility back; the filter stays set on the
                // hidden GPU view.
                beautyButton.setVisibility(View.VISIBLE);
                closeBeautyButton.setVisibility(View.GONE);
                previewView.setVisibility(View.INVISIBLE);
                originalView.setVisibility(View.VISIBLE);
                beautyEnabled = false;
            }
        });
        beautyButton = findViewById(R.id.igv_beauty);
        beautyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning beauty on sets a new BeautyFilter and shows the GPU view over the plain
                // original, and beautyEnabled tells confirm to capture the filtered image.
                previewView.setFilter(new BeautyFilter());
                closeBeautyButton.setVisibility(View.VISIBLE);
                beautyButton.setVisibility(View.GONE);
                previewView.setVisibility(View.VISIBLE);
                originalView.setVisibility(View.INVISIBLE);
                beautyEnabled = true;
            }
        });
		previewView = findViewById(R.id.igv_preview);
		cancelView = findViewById(R.id.igv_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
        });
		confirmView = findViewById(R.id.igv_confirm);
		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Capture and upload run on BackgroundExecutor, off the main thread that delivers
				// the click.
				BackgroundExecutor.getInstance().execute(new Runnable() {
					@Override
					public void run() {
                        Bitmap picBitmap = null;
						if (beautyEnabled) {
                            try {
                                // capture renders the filtered image; if it is interrupted or
                                // gives null, the unfiltered original is uploaded instead.
                                picBitmap = previewView.capture();
                            } catch (InterruptedException e) {
                                Logger.error("PicPreviewActivity_", ">capture error:" + e.getMessage());
                            }
                        } else {
                            picBitmap = originalBitmap;
                        }
                        if (picBitmap == null) {
                            picBitmap = originalBitmap;
                        }
                        uploadPhoto(picBitmap);
					}
				});
			}
        });
		originalView = findViewById(R.id.igv_preview_original);
        progressLayout = findViewById(R.id.rl_progress);

        errorView = findViewById(R.id.igv_error);
    }


	/**
	 * 向服务端上传底片照片，制作证件照图片
	 */
	private void uploadPhoto(Bitmap bitmap) {
		// Without a spec id the upload stops before the progress layout is shown.
		if (TextUtils.isEmpty(photoItem.id)) {
			Logger.error("PicPreviewActivity_", "SPEC ID is empty!!");
			ToastUtil.show("还未选择尺寸!");
			return;
		}
		showProgress(true);
        // 压缩图片
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The bitmap is re-encoded as WEBP at quality 80 and then decoded again with a sample
        // size, so its size is reduced in two steps.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, os);
        byte[] data = os.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// memory is the in-memory size in whole megabytes, rounded down; e.g. a 3000x4000
		// ARGB_8888 bitmap is 48,000,000 bytes, giving 45.
		int memory = bitmap.getByteCount() / 1024 / 1024;// 单位MB
        int expectLimit = 1;
        // A limit_size below 1 falls back to a target of 1.
        if (photoItem.limit_size >= 1) {
            expectLimit = photoItem.limit_size;
        }
        // Sample size is floor(sqrt(memory / expectLimit)) + 1 with integer division, since
        // sampling by n cuts the pixel count by about n squared: 45 and limit 1 give 6 + 1 = 7,
        // which the decoder rounds down to 4; limit 2 gives sqrt(22), so 4 + 1 = 5; a bitmap under
        // 1 MB gives 1, meaning no downsampling.
        options.inSampleSize = (int) Math.sqrt(memory / expectLimit) + 1;
		Bitmap portrait = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		String picBase64 = BitmapUtil.toBase64(portrait);
		Logger.debug("PicPreviewActivity_", "specId = " + photoItem.id + "\noriSize = " + memory + "MB"
                   + "\ncompressed size=" + portrait.getByteCount() / 1024 / 1024 + "MB"
                    + "\npicBase64 size=" + picBase64.getBytes().length / 1024 + "KB");
		// An empty Base64 string ends the upload here and hides the progress layout again.
		if (TextUtils.isEmpty(picBase64)) {
			Logger.error("PicPreviewActivity_", "picBase64 is empty!!");
			ToastUtil.show("图片错误！");
            showProgress(false);
			return;
        }

        // Both failure paths pick their toast by current network availability, and every branch
        // below hides the progress layout.
        PhotoApi.getInstance().uploadPhoto(picBase64, photoItem.id, new Callback() {
                @Override
				public void onFailure(Call call, IOException e) {
					if (NetworkUtil.isNetworkAvailable()) {
						ToastUtil.show("制作失败了，请稍后重试");
					} else {
						ToastUtil.show("网络不好，制作失败");
					}
					showProgress(false);
					Logger.error("PicPreviewActivity_", "onFailure e=" + e.getMessage());
				}

                @Override
				public void onResponse(Call call, Response response) throws IOException {
					Logger.debug("PicPreviewActivity_", "onResponse:response=" + response);
					JSONObject json = null;
					try {
						// A body that is not JSON leaves json null and is handled like a network
						// failure below.
						json = new JSONObject(response.body().string());
					} catch (JSONException e) {
						e.printStackTrace();
					}
                    Logger.debug("PicPreviewActivity_", "onResponse:json=" + json);
                    if (null == json) {
                        if (NetworkUtil.isNetworkAvailable()) {
                            ToastUtil.show("制作失败了，请稍后重试");
                        } else {
                            ToastUtil.show("网络不好，制作失败");
                        }
                        showProgress(false);
                    } else {
                        String picId = json.optString("pic_id");
                        // Without a pic_id the make failed, and the server's message field is
                        // shown to the user.
                        if (TextUtils.isEmpty(picId)) {
                            ToastUtil.show("制作失败了:" + json.optString("message"));
                            showProgress(false);
                        } else {
                            // "wm" holds a JSON array string of IDPhoto entries parsed with Gson,
                            // and "is_print" equal to 1 marks that a print version exists.
                            String colorWmJson = json.optString("wm");
                            List<IDPhoto> colorList = new Gson().fromJson(colorWmJson,
                                    new TypeToken<List<IDPhoto>>() {
                                    }.getType());
                            boolean isPrintVersionExist = (1 == json.optInt("is_print"));
                            final IDPhotoMakeResult makeResult = new IDPhotoMakeResult();
                            makeResult.picId = picId;
                            makeResult.hasPrintVersion = isPrintVersionExist;
                            makeResult.photoList = colorList;
                            openColorSelect(makeResult);
                            showProgress(false);
                        }
                    }
                }
            });
	}

    /**
     * Passes the make result and the same spec under KEY_PHOTO_FORMAT, so the next screen has
     * both.
     */
    private void openColorSelect(IDPhotoMakeResult makeResult) {
        Intent intent = new Intent(PicPreviewActivity.this, ColorSelectActivity.class);
        intent.putExtra("KEY_MAKE_RESULT", makeResult);
        intent.putExtra("KEY_PHOTO_FORMAT", photoItem);
        startActivity(intent);
	}

    private void showProgress(final boolean show) {
        // Posted through MainThreadExecutor because showProgress is called from the background
        // upload thread and from the network callbacks.
        MainThreadExecutor.getInstance().execute(new Runnable() {
            public void run() {
				if (show) {
                    progressLayout.setVisibility(View.VISIBLE);
				} else {
                    progressLayout.setVisibility(View.GONE);
				}
			}
        });
	}

	private void showPreview() {
        // One original bitmap feeds both views; the GPU view starts invisible, so the unfiltered
        // image shows until beauty is turned on.
        previewView.setImage(originalBitmap);
        previewView.setVisibility(View.INVISIBLE);
        originalView.setImageBitmap(originalBitmap);
	}

	private void parseIntent() {
		Intent intent = getIntent();
        // 获取照片
        originalBitmap = TakePhotoActivity.capturedBitmap;
		photoItem = intent.getParcelableExtra("KEY_PHOTO_FORMAT");
		if (photoItem == null) {
			// finish only asks for the activity to close; the rest of onCreate still runs.
			finish();
		}
        Logger.debug("PicPreviewActivity_", "SPEC_ID=" + photoItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_preview);
        parseIntent();
        // Views must be bound before showPreview sets the bitmaps on them.
        bindViews();
        showPreview();
    }

    @Override
    protected void onDestroy() {
		super.onDestroy();
        // An exception from stopping errorView is ignored, so teardown still completes.
        try {
            errorView.stop();
        } catch (Exception e) {
		}
	}
}
