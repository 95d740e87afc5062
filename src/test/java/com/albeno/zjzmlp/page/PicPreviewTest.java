/*
 * Runs the photo-making pages in Robolectric with native graphics: the beauty filter on the
 * preview, the upload on confirm and its error toasts, the colour page's pager choosing which made
 * photo goes on, and the purchase page's tiles, order page and pay window. Each step builds the
 * next activity from the intent the previous one started, using PhotoSteps, and
 * AppTestRunner.server records the uploaded picture size and the order id the tests check.
 */
package com.albeno.zjzmlp.page;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.IDPhoto;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.IDPhotoMakeResult;
import com.albeno.zjzmlp.model.PayOrderInfo;
import com.albeno.zjzmlp.util.BeautyFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The preview shows the shot, beauty on request, and makes the photos from it.
 * The made photos in a pager; the chosen one goes on to MakeIdPhotoActivity,
 * which shows product tiles; save opens the pay window, print the order page.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicPreviewTest {
    /**
     * Reads started activities and popups and grants permissions for the pages under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void beautyShotIsScaledUploadedAndOpensColorSelect() throws Exception {
        // 1100 x 1000 ARGB is 4 MB; limit_size 2 MB samples by sqrt(4 / 2) + 1 = 2
        PicPreviewActivity a = PhotoSteps.preview(PhotoSteps.size("14", 2), 1100, 1000);
        ImageView original = a.findViewById(R.id.igv_preview_original);
        // The original view holds the very bitmap the camera stored, not a copy.
        assertSame(TakePhotoActivity.capturedBitmap, ((BitmapDrawable) original.getDrawable()).getBitmap());
        // Beauty shows the GPUImageView with BeautyFilter and hides the original as INVISIBLE.
        a.findViewById(R.id.igv_beauty).performClick();
        GPUImageView beauty = a.findViewById(R.id.igv_preview);
        assertEquals(View.VISIBLE, beauty.getVisibility());
        assertEquals(View.INVISIBLE, original.getVisibility());
        assertTrue(beauty.getFilter() instanceof BeautyFilter);

        // Confirm uploads the shot: the server saw 550 x 500, the 1100 x 1000 shot divided by the
        // sample factor of 2, and its 3 photos reach ColorSelectActivity along with spec 14.
        a.findViewById(R.id.igv_confirm).performClick();
        Intent colors = PhotoSteps.nextStarted();
        assertEquals(ColorSelectActivity.class.getName(), colors.getComponent().getClassName());
        assertArrayEquals(new int[]{550, 500}, AppTestRunner.server.lastPicSize());
        assertEquals(3, ((IDPhotoMakeResult) colors.getParcelableExtra("KEY_MAKE_RESULT")).photoList.size());
        assertEquals("14", ((IDPhotoItem) colors.getParcelableExtra("KEY_PHOTO_FORMAT")).id);
    }

    /**
     * Confirms a 30 x 40 shot for the spec and waits until the latest toast equals the expected
     * text; await fails after its time-out otherwise.
     */
    private void confirmShowsToast(String specId, String toast) throws Exception {
        PhotoSteps.preview(PhotoSteps.size(specId, 1), 30, 40).findViewById(R.id.igv_confirm).performClick();
        PhotoSteps.await(() -> toast.equals(ShadowToast.getTextOfLatestToast()) ? toast : null);
    }

    @Test
    public void refusesWithoutSizeAndShowsServerMessage() throws Exception {
        // An empty spec id is refused before any upload; id 99 reaches the server, whose message
        // is shown after the page's failure prefix.
        confirmShowsToast("", "还未选择尺寸!");
        confirmShowsToast("99", "制作失败了:未找到该尺寸");
    }

    /**
     * Makes photos for the spec and opens ColorSelectActivity from the resulting intent.
     */
    private ColorSelectActivity colors(String specId) throws Exception {
        return Robolectric.buildActivity(ColorSelectActivity.class, PhotoSteps.make(specId)).setup().get();
    }

    /**
     * Taps next step and asserts it leads to MakeIdPhotoActivity.
     */
    private Intent next(ColorSelectActivity a) throws Exception {
        a.findViewById(R.id.txv_next_step).performClick();
        Intent make = PhotoSteps.nextStarted();
        assertEquals(MakeIdPhotoActivity.class.getName(), make.getComponent().getClassName());
        return make;
    }

    /**
     * Index of the IDPhoto the colour page passes on under KEY_SELECTED_ID_PHOTO.
     */
    private int chosen(ColorSelectActivity a) throws Exception {
        return ((IDPhoto) next(a).getParcelableExtra("KEY_SELECTED_ID_PHOTO")).index;
    }

    @Test
    public void pagesAndTapsChooseThePhoto() throws Exception {
        ColorSelectActivity a = colors("2");
        ViewPager pager = a.findViewById(R.id.view_pager);
        // One pager page per made photo; waiting for every image means loading is done before the
        // choice is read.
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView photo = pager.getChildAt(i).findViewById(R.id.igv_content);
            PhotoSteps.await(photo::getDrawable);
        }
        // With no tap the chosen photo is index 1; tapping the third page makes it index 2.
        assertEquals(1, chosen(a));
        pager.getChildAt(2).performClick();
        assertEquals(2, chosen(a));
    }

    @Test
    public void emptyResultOrNoUrlCloses() {
        // Both an empty result and a list whose only IDPhoto has no fields set make the page toast
        // and finish at once.
        IDPhotoMakeResult noUrl = new IDPhotoMakeResult();
        noUrl.photoList = java.util.Collections.singletonList(new IDPhoto());
        for (IDPhotoMakeResult result : new IDPhotoMakeResult[]{new IDPhotoMakeResult(), noUrl}) {
            // Reset so the toast read belongs to this round.
            ShadowToast.reset();
            ColorSelectActivity a = Robolectric.buildActivity(ColorSelectActivity.class,
                    new Intent().putExtra("KEY_MAKE_RESULT", result)).setup().get();
            assertTrue(a.isFinishing());
            assertEquals("证件照制作失败，无有效数据！", ShadowToast.getTextOfLatestToast());
        }
    }

    private MakeIdPhotoActivity buy(String specId) throws Exception {
        // Storage write is granted before the purchase page opens.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MakeIdPhotoActivity.class, next(colors(specId))).setup().get();
    }

    /**
     * Text of a view inside one of the purchase tiles.
     */
    private String text(MakeIdPhotoActivity a, int tile, int view) {
        return ((TextView) a.findViewById(tile).findViewById(view)).getText().toString();
    }

    @Test
    public void buyTilesOpenPayWindowAndConfirmOrder() throws Exception {
        MakeIdPhotoActivity a = buy("1");
        // Both preview images must load before the tiles are checked.
        for (int id : new int[]{R.id.igv_id_photo_with_water_marker, R.id.igv_id_photo_with_print_version}) {
            ImageView picture = a.findViewById(id);
            PhotoSteps.await(picture::getDrawable);
        }
        // The second tile is the print product at 19.90; its click opens ConfirmOrderActivity at
        // once with product print and index 1.
        assertEquals("¥19.90", text(a, R.id.view_get_photo_entrance_view_2, R.id.txv_price));
        a.findViewById(R.id.view_get_photo_entrance_view_2).performClick();
        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmOrderActivity.class.getName(), order.getComponent().getClassName());
        PayOrderInfo info = order.getParcelableExtra("KEY_PAY_ORDER_INFO");
        assertEquals("print", info.productId);
        assertEquals(1, info.index);

        // without address the stand-in takes an order only for the first product
        a.findViewById(R.id.view_get_photo_entrance_view_1).performClick();
        // The first tile opens the pay window; confirming is done once the server has recorded an
        // order id.
        PopupWindow pay = shadowOf(app).getLatestPopupWindow();
        assertTrue(pay.getContentView().isShown());
        pay.getContentView().findViewById(R.id.txv_confirm_pay).performClick();
        PhotoSteps.await(AppTestRunner.server::lastOrderId);
    }

    @Test
    public void oneBuyTileWithoutPrintVersion() throws Exception {
        MakeIdPhotoActivity a = buy("12");
        // Spec 12 has no print version, so the second tile is gone and the first is the electronic
        // one.
        assertEquals(View.GONE, a.findViewById(R.id.view_get_photo_entrance_view_2).getVisibility());
        assertEquals("电子版", text(a, R.id.view_get_photo_entrance_view_1, R.id.txv_title));
    }
}
