/*
 * Home screen that sends taps on the avatar and four entry tiles to other pages, with most of them
 * gated on the login state held by UserInfoModel. It observes the user-info LiveData to show
 * either a circular avatar or a default icon. When UpdateManager reports a forced update, either
 * on resume or through its listener callback, the page waits two seconds on the main thread and
 * shows an update dialog if an update is still pending. Picking a gallery image decodes it into
 * TakePhotoActivity's static bitmap field, then opens SizeSelectActivity flagged as coming from
 * the gallery.
 */
package com.albeno.zjzmlp.page;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.Glide;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.dialog.UpdateDialog;
import com.albeno.zjzmlp.manager.UpdateManager;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.login.UserInfo;
import com.albeno.zjzmlp.model.UpdateInfo;
import com.albeno.zjzmlp.vm.UserInfoModel;

/**
 * 首页
 */
public class HomePageActivity extends BaseActivity implements View.OnClickListener, UpdateManager.UpdateListener {

    /**
     * Request code for the gallery pick; onActivityResult handles only this code.
     */
    private static final int REQUEST_CODE_SELECT_PIC = 9;

    private ImageView userIcon;
    private View makeIdPhotoLayout;
    private View localPicLayout;
    private View myPicLayout;
    private View myOrderLayout;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);
        // Storage permission is requested before the views exist; its answer arrives later in
        // onRequestPermissionsResult under request code 25.
        requestStoragePermission();
        initViews();
        // Registers this page so that onUpdateAvailable receives UpdateManager's callbacks.
        UpdateManager.getInstance().setUpdateListener(this);
    }

    private void initViews() {
        // Every tappable view gets this activity as its click listener, and onClick tells them
        // apart by comparing object references.
        userIcon = findViewById(R.id.igv_user_icon);
        userIcon.setOnClickListener(this);

        makeIdPhotoLayout = findViewById(R.id.ll_make_id_photo);
        makeIdPhotoLayout.setOnClickListener(this);

        localPicLayout = findViewById(R.id.ll_local_pic);
        localPicLayout.setOnClickListener(this);

        myPicLayout = findViewById(R.id.ll_my_pic);
        myPicLayout.setOnClickListener(this);

        myOrderLayout = findViewById(R.id.rl_my_order);
        myOrderLayout.setOnClickListener(this);
        // display user info
        UserInfoModel.getInstance().getUserInfoLiveData().observe(this, this::updateUserInfo);
    }

    /**
     * Runs for each value the LiveData observer delivers. A null or empty avatarUrl falls back to
     * the bundled default icon; otherwise Glide loads the URL and crops it to a circle.
     */
    private void updateUserInfo(UserInfo userInfo) {
        String iconUrl = userInfo.avatarUrl;
        if (!TextUtils.isEmpty(iconUrl)) {
            Logger.log("HomePageActivity_", "iconUrl=" + iconUrl);
            Glide.with(this).load(iconUrl).apply(com.bumptech.glide.request.RequestOptions.bitmapTransform(new CircleCrop())).into(userIcon);
        } else {
            userIcon.setImageResource(R.mipmap.ic_user_icon_default);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a forced update triggers the check here, so the dialog can appear again every time
        // the user returns to this page while that update stays pending.
        if (UpdateManager.getInstance().isForceUpdate()) {
            scheduleUpdateCheck();
        }
    }

    /**
     * Posts the check to run 2_000 ms later on the main thread. hasUpdate is read when the task
     * runs, not when it is posted, so an update cleared in the meantime shows no dialog.
     */
    private void scheduleUpdateCheck() {
        MainThreadExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A page closed meanwhile can no longer show a dialog.
                if (isFinishing()) {
                    return;
                }
                if (UpdateManager.getInstance().hasUpdate()) {
                    Logger.log("HomePageActivity_", "有有效更新，提示弹窗");
                    new UpdateDialog(HomePageActivity.this).show();
                } else {
                    Logger.log("HomePageActivity_", "没有效更新，不提示弹窗");
                }
            }
        }, 2_000L);
    }

    @Override
    public void onUpdateAvailable(UpdateInfo updateInfo) {
        // Uses the same forced-update gate as onResume; the updateInfo argument itself is not
        // read.
        if (UpdateManager.getInstance().isForceUpdate()) {
            scheduleUpdateCheck();
        }
    }

    /**
     * Uses request code 25, which onRequestPermissionsResult matches.
     */
    private void requestStoragePermission() {
        int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(HomePageActivity.this, new String[]{}, 25);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("HomePageActivity_", ">onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery pick is handled; other request codes pass through to super only.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_PIC: // 从相册选择图片
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picker returns a content URI, which is resolved to a file path by
                        // querying the MediaStore DATA column.
                        Uri selectedImage = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};

                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        String picturePath;
                        try {
                            // The finally block closes the cursor even when moving to the first
                            // row or reading the column throws.
                            cursor.moveToFirst();

                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            cursor.close();
                        }
                        Logger.log("HomePageActivity_", "SELECTED PIC PATH:" + picturePath);

                        // The full file is decoded into a bitmap and handed to the next pages
                        // through TakePhotoActivity's static field; SizeSelectActivity gets
                        // KEY_FROM_GALLERY set to true so it knows where the image came from.
                        TakePhotoActivity.capturedBitmap = BitmapFactory.decodeFile(picturePath);
                        Intent photoShowIntent = new Intent(this, SizeSelectActivity.class);
                        photoShowIntent.putExtra("KEY_FROM_GALLERY", true);
                        startActivity(photoShowIntent);
                    } catch (Exception e) {
                        ToastUtil.show("解析选择的图片出错");
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 25:
                // Re-checks the permission itself instead of reading grantResults. If it is still
                // denied, a toast warns that images cannot be saved to the phone.
                int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show("没有SD卡存储权限会导致图片无法存储到手机！");
                    return;
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == userIcon) {
            // The user centre opens only for a logged-in user who did not log in by phone; a
            // phone-login user or a logged-out user goes to CommonLoginActivity.
            if (UserInfoModel.getInstance().isLoggedIn() && !UserInfoModel.getInstance().isPhoneLogin()) {
                startActivity(new Intent(this, UserCenterActivity.class));
            } else {
                startActivity(new Intent(this, CommonLoginActivity.class));
            }
        } else if (v == makeIdPhotoLayout) {
            // Each tile requires login. Without it, the tile starts an auto-login attempt and asks
            // the user to tap again, and the tapped action is not queued.
            if (UserInfoModel.getInstance().isLoggedIn()) {
                startActivity(new Intent(this, SizeSelectActivity.class));
            } else {
                UserInfoModel.getInstance().checkAutoLogin();
                ToastUtil.show("正在尝试自动登录，请稍后重试");
            }
        } else if (v == localPicLayout) {
            if (UserInfoModel.getInstance().isLoggedIn()) {
                // Opens the system picker over external images; the result returns to
                // onActivityResult under REQUEST_CODE_SELECT_PIC.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        REQUEST_CODE_SELECT_PIC);
            } else {
                UserInfoModel.getInstance().checkAutoLogin();
                ToastUtil.show("正在尝试自动登录，请稍后重试");
            }
        } else if (v == myPicLayout) {
            if (!UserInfoModel.getInstance().isLoggedIn()) {
                UserInfoModel.getInstance().checkAutoLogin();
                ToastUtil.show("正在尝试自动登录，请稍后重试");
            } else {
                startActivity(new Intent(this, MyPicActivity.class));
            }
        } else if (v == myOrderLayout) {
            if (!UserInfoModel.getInstance().isLoggedIn()) {
                UserInfoModel.getInstance().checkAutoLogin();
                ToastUtil.show("正在尝试自动登录，请稍后重试");
            } else {
                startActivity(new Intent(this, OrderListActivity.class));
            }
        }
    }
}
