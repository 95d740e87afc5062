/*
 * Helpers shared by the photo page tests: a camera shadow that records the flash mode and hands a
 * chosen JPEG to the picture callback, test pictures split red and blue so a turn can be seen, a
 * MediaStore provider that answers any query with one file path, and shortcuts that open the
 * preview and confirm a shot. Tests set PlayedCamera.jpeg before shooting and read flashAtShot
 * afterwards. await and nextStarted poll the main looper with short sleeps, since the pages finish
 * their work asynchronously.
 */
package com.albeno.zjzmlp.page;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.IDPhotoItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;

/** The camera and gallery the phone plays in the photo tests, and the steps to a made photo. */
class PhotoSteps {
    /** A shot notes the flash mode and delivers the test's JPEG on the main looper. */
    @Implements(Camera.class)
    public static class PlayedCamera extends ShadowCamera {
        /**
         * Static because Robolectric creates the shadow instance; a test sets it before shooting.
         */
        static byte[] jpeg;
        /**
         * Flash mode at the moment of the shot, for tests checking the flash toggle.
         */
        static String flashAtShot;
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
            // The mode is read before posting, and the callback is posted so it runs after
            // takePicture returns, on the main looper.
            flashAtShot = camera.getParameters().getFlashMode();
            new Handler(Looper.getMainLooper()).post(() -> jpegCallback.onPictureTaken(jpeg, camera));
        }
    }

    /** w x h, left half red, right half blue. */
    static Bitmap picture(int w, int h) {
        // Fills blue, then paints columns 0 to w / 2 red; for w = 40 the left 20 columns are red,
        // so the side that ends on top shows how the picture was turned.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(b).drawRect(0, 0, w / 2, h, red);
        return b;
    }

    static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // JPEG at quality 95; these bytes feed both PlayedCamera shots and the gallery file.
        picture(w, h).compress(Bitmap.CompressFormat.JPEG, 95, os);
        return os.toByteArray();
    }

    /** The gallery holds one w x h JPEG file; gives its MediaStore row. */
    static Uri galleryPicture(int w, int h) throws Exception {
        // A fixed file name in the cache dir, so each call replaces the previous gallery picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
        Files.write(file.toPath(), jpeg(w, h));
        // The provider ignores every query argument and returns one DATA row with the file path;
        // its other operations do nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] c, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[]{file.getPath()});
                return cursor;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // The query ignores the URI, so row id 1 only has to form a valid MediaStore image URI.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
    }

    /**
     * Only id and limit_size are set; other fields keep their defaults.
     */
    static IDPhotoItem size(String id, int limit) {
        IDPhotoItem item = new IDPhotoItem();
        item.id = id;
        item.limit_size = limit;
        return item;
    }

    /** Idles the main looper until the value is there. */
    static <T> T await(Supplier<T> value) throws Exception {
        // Up to 500 rounds 20 ms apart, about 10 seconds, each idling the main looper so posted
        // work runs; throws AssertionError if the value stays null.
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T t = value.get();
            if (t != null) return t;
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted() throws Exception {
        // Polls because the page starts the next activity only after asynchronous work.
        return await(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedActivity);
    }

    static PicPreviewActivity preview(IDPhotoItem size, int w, int h) throws Exception {
        AppTestRunner.settle();
        // The preview reads its picture from the static capturedBitmap, so it must be set before
        // the activity is built.
        TakePhotoActivity.capturedBitmap = picture(w, h);
        return Robolectric.buildActivity(PicPreviewActivity.class,
                new Intent().putExtra("KEY_PHOTO_FORMAT", size)).setup().get();
    }

    /** Confirms a shot for the spec; gives what the preview opens. */
    static Intent make(String specId) throws Exception {
        // A 300 x 400 shot with limit_size 1; returns the intent started after confirm, which
        // PicPreviewTest uses to build ColorSelectActivity.
        preview(size(specId, 1), 300, 400).findViewById(R.id.igv_confirm).performClick();
        return nextStarted();
    }
}
