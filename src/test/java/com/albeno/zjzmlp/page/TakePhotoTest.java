/*
 * Runs the camera page under Robolectric with PlayedCamera: two cameras are registered, and the
 * JPEG they deliver is 40 x 20 with its left half red. The shot must come out 20 x 40, and which
 * colour is on top tells whether it was turned for the front or the back camera. The tests also
 * check the flash toggle, that the hint popup shows only once, and that the camera waits for the
 * permission grant. Further tests cover a device with one camera and a gallery pick answered
 * through PhotoSteps' MediaStore provider.
 */
package com.albeno.zjzmlp.page;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.model.IDPhotoItem;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shots from either camera are turned upright and open the preview; the hint shows once.
 * A gallery pick goes to size select (home page) or the preview (camera).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoSteps.PlayedCamera.class)
public class TakePhotoTest {
    /**
     * Reads started activities and popups, and holds the package info and permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void cameras() {
        // Registers one camera for each facing, 0 (back) and 1 (front), each under an id equal to
        // its facing.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Landscape 40 x 20, so an upright shot is 20 x 40.
        PhotoSteps.PlayedCamera.jpeg = PhotoSteps.jpeg(40, 20);
        // Resets the last opened id so a previous test's camera cannot satisfy the assertions.
        ReflectionHelpers.setStaticField(ShadowCamera.class, "lastOpenedCameraId", -1);
    }

    /**
     * Opens the camera page for size "2".
     */
    private TakePhotoActivity open() {
        return Robolectric.buildActivity(TakePhotoActivity.class,
                new Intent().putExtra("KEY_PHOTO_FORMAT", PhotoSteps.size("2", 1))).setup().get();
    }

    /** Shoots; gives whether the red left half of the 40 x 20 frame is on top. */
    private boolean shootRedOnTop(TakePhotoActivity a) throws Exception {
        // Shoots and checks the preview got size "2" and a 40-tall picture; (10, 10) lies in the
        // top half and (10, 30) in the bottom, so red above with little red below means the red
        // half ended on top.
        a.findViewById(R.id.view_take_photo).performClick();
        Intent preview = PhotoSteps.nextStarted();
        assertEquals("2", ((IDPhotoItem) preview.getParcelableExtra("KEY_PHOTO_FORMAT")).id);
        Bitmap shot = TakePhotoActivity.capturedBitmap;
        assertEquals(40, shot.getHeight());
        return Color.red(shot.getPixel(10, 10)) > 200 && Color.red(shot.getPixel(10, 30)) < 60;
    }

    /**
     * The sleep gives background work time, then the main looper's clock moves 2 seconds so
     * delayed posts such as the hint popup run.
     */
    private void later() throws Exception {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void shootsWithBothCamerasAndShowsHintOnce() throws Exception {
        // A gallery picture gives the recent-picture view something to load.
        PhotoSteps.galleryPicture(60, 30);
        TakePhotoActivity a = open();
        // The front camera, id 1, opens first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        PhotoSteps.await(((ImageView) a.findViewById(R.id.igv_recent_pic))::getDrawable);
        later();
        PopupWindow hint = shadowOf(app).getLatestPopupWindow();
        assertTrue(hint.getContentView().isShown());

        assertFalse(shootRedOnTop(a)); // front camera: turned 270 degrees
        assertEquals(Camera.Parameters.FLASH_MODE_ON, PhotoSteps.PlayedCamera.flashAtShot);
        // Switching reopens with the back camera, and the flash tap turns flash from on to off
        // before the second shot.
        a.findViewById(R.id.igv_switch_camera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        a.findViewById(R.id.igv_flash_lamp).performClick();
        assertTrue(shootRedOnTop(a)); // back camera: 90 degrees
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, PhotoSteps.PlayedCamera.flashAtShot);

        // The hint sets its flag, so a new camera page shows no new popup and the latest popup is
        // still the first hint.
        assertTrue(KeyValueStore.getInstance().getBoolean("has_auto_show_take_photo_hint"));
        open();
        later();
        assertSame(hint, shadowOf(app).getLatestPopupWindow());
    }

    /**
     * Delivers a CAMERA permission answer through Robolectric's activity result dispatch, the path
     * a requestPermissions reply takes.
     */
    private void answer(Activity a, int result) {
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                new String[]{CAMERA}).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", 8, Activity.RESULT_OK, data);
    }

    @Test
    public void opensCameraOnlyOncePermissionsGranted() {
        // With the package's requested list emptied, opening the page starts the permission
        // request asserted below; the list is restored before the grant.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] asked = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        TakePhotoActivity a = open();
        assertNotNull(shadowOf(app).getNextStartedActivity()); // the request
        // A denial shows the missing-permission toast and starts no new request.
        answer(a, PackageManager.PERMISSION_DENIED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("缺少拍照 or SD卡读写权限，无法拍照……", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity()); // a denial is not asked again
        info.requestedPermissions = asked;
        // Only after the grant does the page open the front camera.
        answer(a, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void oneCameraOpensTheOnlyCamera() {
        // With only camera 0 registered, the page opens it.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        open();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** Taps the view, answers the gallery with the row; gives the page opened next. */
    private Intent pick(Activity a, int view, Uri row) throws Exception {
        // Cleared so the size checks below show the pick itself set the bitmap.
        TakePhotoActivity.capturedBitmap = null;
        a.findViewById(view).performClick();
        // Answers the gallery request the tap started with the MediaStore row.
        shadowOf(a).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(row));
        return PhotoSteps.nextStarted();
    }

    @Test
    public void galleryPictureGoesToSizeSelectOrPreview() throws Exception {
        // Storage read is granted, and the gallery holds a 64 x 48 picture.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Uri row = PhotoSteps.galleryPicture(64, 48);
        AppTestRunner.settle();
        // From the home page a pick goes to size select with KEY_FROM_GALLERY, and the decoded
        // bitmap keeps width 64.
        Intent sizes = pick(Robolectric.buildActivity(HomePageActivity.class).setup().get(), R.id.ll_local_pic, row);
        assertEquals(SizeSelectActivity.class.getName(), sizes.getComponent().getClassName());
        assertTrue(sizes.getBooleanExtra("KEY_FROM_GALLERY", false));
        assertEquals(64, TakePhotoActivity.capturedBitmap.getWidth());

        // From the camera page the recent picture goes to the preview with size "2", and the
        // bitmap keeps height 48.
        assertEquals("2", ((IDPhotoItem) pick(open(), R.id.igv_recent_pic, row).getParcelableExtra("KEY_PHOTO_FORMAT")).id);
        assertEquals(48, TakePhotoActivity.capturedBitmap.getHeight());
    }
}
