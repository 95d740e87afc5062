/*
 * Runs a camera screen that takes an ID photo or picks one from the gallery, then hands the image
 * to the preview screen through the static capturedBitmap. onCreate checks camera and storage
 * permissions and calls doInit once they are granted, now or later in onRequestPermissionsResult.
 * doInit wires the views and opens a camera. onResume reopens the camera and onPause releases it,
 * and every open first releases the previous one. A shot runs on a background executor and ends in
 * pictureCallback, which decodes, rotates and stores the bitmap, then opens the preview.
 */
package com.albeno.zjzmlp.page;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.dialog.TakePhotoHintDialog;
import com.albeno.zjzmlp.util.BackgroundExecutor;
import com.albeno.zjzmlp.util.BitmapUtil;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.RecentPhotoFinder;
import com.albeno.zjzmlp.util.ToastUtil;

import java.io.IOException;
import java.util.List;

public class TakePhotoActivity extends BaseActivity {
  /**
   * Holds the latest shot or gallery pick; it is assigned just before each goToPreview call.
   */
  public static Bitmap capturedBitmap                           = null;
  /**
   * Blocks a second tap while a shot is in flight. The shutter button sets it, and pictureCallback
   * or a throwing takePicture clears it.
   */
  private       boolean                                 isTakingPhoto           = false;
  private       TextureView                             cameraPreview;
  private       Camera.Size                             previewSize;
  private       Camera                                  camera;
  /**
   * Makes the automatic hint-dialog check in onResume run only once per activity instance.
   */
  private       boolean                                 isFirstResume           = true;
  /**
   * Starts true, so the first shot asks for flash mode on unless the lamp button has been tapped.
   */
  private       boolean                                 flashOn                 = true;
  private       int                                     cameraCount;
  /**
   * Id passed to Camera.open. It stays 0 unless more than one camera exists; then initData starts
   * on id 1 and the switch button toggles between 0 and 1.
   */
  private       int                                     cameraId;
  private       View                                    takePhotoButton;
  private       View                                    switchCameraButton;
  private       ImageView                               recentPicView;
  private       ImageView                               flashLampView;
  private       TextView                                takePhotoHint;
  private       TakePhotoHintDialog                     hintDialog;
  /**
   * Checked in order and requested all together under request code 8, which
   * onRequestPermissionsResult matches.
   */
  private static final String[]                         permissions             =
    { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
  /**
   * Receives the image bytes passed as the last callback to takePicture. Empty data only shows a
   * failure toast. Otherwise the previous capturedBitmap is recycled before being replaced, and
   * the bytes are decoded as RGB_565, two bytes per pixel instead of four. The image is then
   * rotated 270 degrees for camera id 1 and 90 degrees for any other id.
   */
  private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
    public void onPictureTaken(byte[] data, Camera camera) {
      Logger.info("TakePhotoActivity_", ">onPictureTaken ");
      isTakingPhoto = false;
      if ((null == data) || (0 == data.length)) {
        ToastUtil.show("拍照失败");
      } else {
        if (null != capturedBitmap) {
          capturedBitmap.recycle();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        capturedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (cameraId == 1) {
          capturedBitmap = BitmapUtil.rotate(capturedBitmap, 270.0F);
        } else {
          capturedBitmap = BitmapUtil.rotate(capturedBitmap, 90.0F);
        }
        isTakingPhoto = false;
        // Decoding returns null for data it cannot read, so success is judged on the final bitmap.
        if (null != capturedBitmap) {
          ToastUtil.show("拍照成功");
          goToPreview();
        } else {
          ToastUtil.show("拍照失败");
        }
      }
    }
  };

  /**
   * Returns false at the first permission not granted. With request true it asks for the whole
   * array at once, not only the missing entry, and the answer arrives in
   * onRequestPermissionsResult.
   */
  private boolean checkPermissions(boolean request) {
    PackageManager pm     = getPackageManager();
    String         pkgName = this.getPackageName();
    for (int i = 0; i < permissions.length; i++) {
      int result = pm.checkPermission(permissions[i], pkgName);
      if (result != PackageManager.PERMISSION_GRANTED) {
        if (request) {
          ActivityCompat.requestPermissions(this, permissions, 8);
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Picks the size with the largest width plus height and keeps the earlier entry on ties:
   * 1920x1080 (sum 3000) beats 1280x720 (sum 2000). Returns null for a null or empty list.
   */
  private Camera.Size findLargestSize(List<Camera.Size> supportedSize) {
    if ((supportedSize == null) || (supportedSize.size() == 0))
      return null;
    Camera.Size largest = supportedSize.get(0);
    long        maxSum  = largest.height + largest.width;
    for (int i = 1; i < supportedSize.size(); i++) {
      long sum = supportedSize.get(i).height + supportedSize.get(i).width;
      if (sum > maxSum) {
        maxSum = sum;
        largest = supportedSize.get(i);
      }
    }
    return largest;
  }

  /**
   * Returns the supported size whose summed absolute width and height differences from the target
   * are smallest, keeping the first on ties. For a 1920x1080 target, 2048x1536 differs by
   * 128+456=584 and 1600x1200 by 320+120=440, so 1600x1200 is chosen.
   */
  private Camera.Size findClosestSize(List<Camera.Size> supportedSize,
      int previewWidth, int previewHeight) {
    if ((supportedSize == null) || (supportedSize.size() == 0))
      return null;
    Camera.Size closest     = supportedSize.get(0);
    long        minDiffSum  = Math.abs(previewHeight - closest.height) +
                              Math.abs(previewWidth - closest.width);
    for (int i = 1; i < supportedSize.size(); i++) {
      int  heightDiff = Math.abs(previewHeight - supportedSize.get(i).height);
      long widthDiff  = Math.abs(previewWidth - supportedSize.get(i).width);
      long sum        = heightDiff + widthDiff;
      if (sum < minDiffSum) {
        minDiffSum = sum;
        closest = supportedSize.get(i);
      }
    }
    return closest;
  }

  /**
   * Releases any open camera, opens the given id and registers a listener for when the texture
   * surface becomes available. The direct startPreview and adjustPreviewSize calls then use the
   * texture and measured size as they are now, for when the surface already exists, as after a
   * switch or resume. Any exception, including one from Camera.open, ends in a toast instead of a
   * crash.
   */
  private void initCamera(final int cameraId) {
    Logger.info("TakePhotoActivity_", ">initCamera " + cameraId);
    try {
      this.releaseCamera();
      this.camera = Camera.open(cameraId);
      cameraPreview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface,
                                              int width, int height) {
          Logger.info("TakePhotoActivity_",
            ">onSurfaceTextureAvailable width=" + width + "|height=" + height + "|mPreviewSize=" + previewSize);
          adjustPreviewSize(surface, width, height);
          // adjustPreviewSize already applies these params when it finds a size; they are set once
          // more here after it returns.
          if (previewSize != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraPreview
                                                                                            .getLayoutParams();
            params.width  = previewSize.height;
            params.height = previewSize.width;
            cameraPreview.setLayoutParams(params);
          }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(
                                                 SurfaceTexture surface) {
          // Returning true lets the TextureView release the surface, and the camera is released
          // along with it.
          releaseCamera();
          return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
                                                int width, int height) {
          Logger.info("TakePhotoActivity_",
            "<onSurfaceTextureSizeChanged> width=" + width + ",height=" + height);
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
      });
      startPreview(camera, cameraPreview.getSurfaceTexture(),
        cameraPreview.getMeasuredWidth(),
        cameraPreview.getMeasuredHeight());
      adjustPreviewSize(cameraPreview.getSurfaceTexture(),
        cameraPreview.getMeasuredWidth(),
        cameraPreview.getMeasuredHeight());
    } catch (Exception e) {
      Logger.error("TakePhotoActivity_", e.getMessage());
      ToastUtil.show("没有可用的相机！");
    }
  }

  /**
   * Always uses the largest supported preview size rather than one fitted to width and height.
   * Those arguments are used, in swapped order, only when the camera reports no preview sizes.
   */
  private void adjustPreviewSize(SurfaceTexture surface, int width,
      int height) {
    Logger.info("TakePhotoActivity_", ">adjustPreviewSize width=" + width + ",height=" + height);
    this.previewSize = findLargestSize(camera.getParameters()
                                             .getSupportedPreviewSizes());
    if (previewSize == null) {
      ToastUtil.show("相机参数错误，可能无法正常拍照哦~");
      try {
        startPreview(camera, surface, height, width);
      } catch (Exception ex) {
        Logger.error("TakePhotoActivity_", ">adjustPreviewSize error:" + ex.getMessage());
      }
    } else {
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraPreview
                                                                                      .getLayoutParams();
      // The view's width takes the preview height and its height the preview width, because the
      // display is rotated 90 degrees: a 1920x1080 preview makes the view 1080 wide and 1920 tall.
      params.width  = previewSize.height;
      params.height = previewSize.width;
      cameraPreview.setLayoutParams(params);
      Logger.info("TakePhotoActivity_", ">adjustPreviewSize mTextureView.setLayoutParams " + previewSize.height + "|" + previewSize.width);
      try {
        startPreview(camera, surface, previewSize.width, previewSize.height);
      } catch (Exception ex) {
        Logger.error("TakePhotoActivity_", ">adjustPreviewSize error:" + ex.getMessage());
      }
    }
  }

  /**
   * Binds the texture, rotates the display 90 degrees, then applies the preview size and the
   * closest supported picture size. A parameter failure is only logged and the preview still
   * starts; an IOException while binding skips starting altogether.
   */
  private void startPreview(Camera camera, SurfaceTexture st, int width,
      int height) {
    Logger.info("TakePhotoActivity_", ">startPreview ");
    try {
      // The preview texture must be set before startPreview()
      camera.setPreviewTexture(st);
      camera.setDisplayOrientation(90);
      try {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        // set the picture size
        Camera.Size size = findClosestSize(parameters.getSupportedPictureSizes(),
          width, height);
        if (null != size) {
          Logger.info("TakePhotoActivity_", ">startPreview  setPictureSize " + size.width + "|" + size.height);
          parameters.setPictureSize(size.width, size.height);
        }
        camera.setParameters(parameters);
      } catch (Exception e) {
        Logger.error("TakePhotoActivity_", e.getMessage());
      }
      camera.startPreview();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Any exception while applying the mode is ignored, so the camera keeps its previous flash mode.
   */
  private void setFlash(boolean open) {
    if (camera != null) {
      try {
        Camera.Parameters parameters = camera.getParameters();
        if (open) {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        camera.setParameters(parameters);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs only after permissions are granted. initView must come first because initData opens the
   * camera onto cameraPreview, which initView looks up.
   */
  private void doInit() {
    Logger.info("TakePhotoActivity_", ">doInit");
    initView();
    initData();
  }

  private void initData() {
    Logger.info("TakePhotoActivity_", ">initData");
    prepareData();
    // With no camera a toast is shown, but initCamera still runs with id 0; the failing
    // Camera.open is caught there and shows its own toast.
    cameraCount = Camera.getNumberOfCameras();
    if (cameraCount < 1) {
      ToastUtil.show("没有可用的相机！");
    } else if (cameraCount > 1) {
      cameraId = 1;
    }
    initCamera(cameraId);
  }

  private void prepareData() {

  }

  private void releaseCamera() {
    // The null check lets this run repeatedly, from onPause, surface destruction and before every
    // open, and clearing the field tells later code there is no camera.
    if (this.camera != null) {
      this.camera.stopPreview();
      this.camera.setPreviewCallback(null);
      this.camera.release();
      this.camera = null;
    }
  }

  private void initView() {
    Logger.info("TakePhotoActivity_", ">initView ");
    this.findViewById(R.id.igv_back)
        .setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            finish();
          }
        });
    switchCameraButton = findViewById(R.id.igv_switch_camera);
    switchCameraButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // With one camera the button does nothing; otherwise the id flips and initCamera releases
        // the old camera before opening the new one.
        if (cameraCount > 1) {
          if (cameraId == 1) {
            cameraId = 0;
          } else {
            cameraId = 1;
          }
          initCamera(cameraId);
        }
      }
    });
    takePhotoButton = findViewById(R.id.view_take_photo);
    takePhotoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.info("TakePhotoActivity_", "触发点击");
        // camera is null after onPause or a failed open, so taps then do nothing.
        if ((camera != null) && (!isTakingPhoto)) {
          isTakingPhoto = true;
          // Flash mode is reapplied before each shot, since a camera reopened by initCamera does
          // not keep a mode set earlier through setFlash.
          if (flashOn) {
            try {
              Camera.Parameters parameters = camera.getParameters();
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
              camera.setParameters(parameters);
            } catch (Exception e) {
            }
          }
          // onPause may release the camera meanwhile; the shot then fails instead of crashing.
          final Camera shotCamera = camera;
          BackgroundExecutor.getInstance()
                            .execute(new Runnable() {
                            @Override
                            public void run() {
                            Logger.info("TakePhotoActivity_", "开始执行拍照");
                            try {
                            shotCamera.takePicture(new Camera.ShutterCallback() {
                                @Override
                                public void onShutter() {
                                Logger.info("TakePhotoActivity_", ">onShutter ");
                                }
                            }, null, null, pictureCallback);
                            } catch (RuntimeException e) {
                            Logger.error("TakePhotoActivity_", e.getMessage());
                            // Clearing the flag lets the user try again after takePicture throws.
                            isTakingPhoto = false;
                            }
                            }
                        });
        }
      }
    });
    cameraPreview = this.findViewById(R.id.texture_view);
    recentPicView = findViewById(R.id.igv_recent_pic);
    recentPicView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 9 is the one matched in onActivityResult.
        startActivityForResult(i, 9);
      }
    });
    loadRecentPic();
    flashLampView = findViewById(R.id.igv_flash_lamp);
    flashLampView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Applies the new state to the camera first, then flips the field that the shutter button
        // reads.
        setFlash(!flashOn);
        flashOn = !flashOn;
        if (flashOn) {
          flashLampView.setImageResource(
                  R.mipmap.ic_flash_lamp_off);
        } else {
          flashLampView.setImageResource(
                  R.mipmap.ic_flash_lamp_on);
        }
      }
    });
    takePhotoHint = findViewById(R.id.txv_take_photo_hint);
    takePhotoHint.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hintDialog     = new TakePhotoHintDialog(TakePhotoActivity.this);
        hintDialog.adjustHeight();
        hintDialog.show();
      }
    });
  }

  private void loadRecentPic() {
    BackgroundExecutor.getInstance()
                      .execute(new Runnable() {
                      @Override
                      public void run() {
                      String recentPicPath = RecentPhotoFinder.findLatest();
                      Logger.info("TakePhotoActivity_", "recentPicPath =" +
                              recentPicPath);
                      // A null or empty path leaves the thumbnail unchanged. The file is decoded
                      // at full size off the main thread, and only setImageBitmap is posted back.
                      if (!TextUtils.isEmpty(recentPicPath)) {
                          final Bitmap bitmap = BitmapFactory.decodeFile(
                                  recentPicPath);
                          MainThreadExecutor.getInstance()
                                            .execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    recentPicView.setImageBitmap(
                                                            bitmap);
                                                    }
                                                });
                      }
                      }
                  });
  }

  /**
   * Copies all extras this screen was started with, including KEY_PHOTO_FORMAT from the size
   * screen, and tags the source as TAKE_PHOTO.
   */
  private void goToPreview() {
    Intent intent = new Intent(this, PicPreviewActivity.class);
    intent.putExtras(getIntent().getExtras());
    intent.putExtra("KEY_FROM", "TAKE_PHOTO");
    startActivity(intent);
  }

  @Override
  protected boolean isFullScreen() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    Logger.info("TakePhotoActivity_", ">onActivityResult");
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // Resolves the picked URI to a file path through the MediaStore DATA column and decodes that
      // file into capturedBitmap. A null cursor, a missing column or an unreadable path throws
      // into the outer catch, which shows a toast instead of opening the preview.
      case 9:
        if (resultCode == RESULT_OK) {
          try {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { android.provider.MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            String picturePath;
            try {
              cursor.moveToFirst();
              int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
              picturePath = cursor.getString(columnIndex);
            } finally {
              // Closes the cursor even when reading the path throws.
              cursor.close();
            }
            Logger.info("TakePhotoActivity_", "SELECTED PIC PATH:" +
                    picturePath);
            capturedBitmap = BitmapFactory.decodeFile(picturePath);
            goToPreview();
          } catch (Exception e) {
            ToastUtil.show("解析选择的图片出错");
          }
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_take_photo);
    Logger.info("TakePhotoActivity_", ">onCreate");
    // When permissions are missing they are requested here, and setup waits for
    // onRequestPermissionsResult.
    if (checkPermissions(true)) {
      Logger.info("TakePhotoActivity_", "verifyPermission succ");
      doInit();
    }
  }

  @Override
  protected void onDestroy() {
    if (capturedBitmap != null) {
      capturedBitmap = null;
    }
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    Logger.info("TakePhotoActivity_", ">onPause mTextureView=" +
            cameraPreview);
    // Releasing on pause frees the camera while the screen is hidden; onResume reopens it.
    releaseCamera();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    Logger.info("TakePhotoActivity_", ">onRequestPermissionsResult");
    switch (requestCode) {
      case 8:
        // Checks the actual grant state again instead of reading grantResults.
        if (!checkPermissions(false)) {
          ToastUtil.show("缺少拍照 or SD卡读写权限，无法拍照……");
        } else {
          doInit();
        }
        break;
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Logger.info("TakePhotoActivity_", ">onResume mTextureView=" +
            cameraPreview);
    // cameraPreview is set only by doInit, so before permissions are granted nothing is opened. On
    // the first resume this releases and reopens the camera that doInit just opened.
    if (cameraPreview != null) {
      this.initCamera(cameraId);
    }
    if (isFirstResume) {
      isFirstResume = false;
      // Reads the stored flag off the main thread. If the hint has never been shown, it opens the
      // dialog on the main thread after one second and saves the flag, so the dialog appears
      // automatically only once.
      BackgroundExecutor.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          boolean hasAutoShowTakePhotoHint = KeyValueStore.getInstance()
                  .getBoolean("has_auto_show_take_photo_hint");
          if (!hasAutoShowTakePhotoHint) {
            MainThreadExecutor.getInstance().postDelayed(new Runnable() {
              @Override
              public void run() {
                hintDialog     = new TakePhotoHintDialog(
                        TakePhotoActivity.this);
                hintDialog.adjustHeight();
                hintDialog.show();
                // 保存标志位
                KeyValueStore.getInstance().putBoolean(
                        "has_auto_show_take_photo_hint", true);
              }
            }, 1000L);
          }
        }
      });
    }
  }
}
