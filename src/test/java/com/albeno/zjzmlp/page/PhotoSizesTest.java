/*
 * Checks the ID photo sizes end to end under Robolectric: the 15 formats in the database after
 * start-up, the size grid and its selection, the search page's filtering, and the page and
 * IDPhotoItem each choice opens. A second test empties the cache and points the backend at a
 * failing address, so no button on the size page opens anything until fetchFromServer succeeds. A
 * third resets the PhotoFormatViewModel singleton by reflection to show a server refresh happens
 * at most once per day stored under DAY, and a failed fetch keeps the cache and the day. The
 * database, KeyValueStore and the backend system property are shared state, so each test that
 * changes the property sets it back.
 */
package com.albeno.zjzmlp.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.albeno.zjzmlp.AppTestRunner;
import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.db.DatabaseHolder;
import com.albeno.zjzmlp.db.IDPhotoItemDao;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.DateUtils;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Photo sizes from the cache and /api/photo/spec, the size pages and their next step. */
@RunWith(AppTestRunner.class)
public class PhotoSizesTest {
    /**
     * KeyValueStore key holding the day of the last successful format fetch; it is backdated to
     * force a fetch and read back to see whether one succeeded.
     */
    private static final String DAY = "KEY_LAST_GET_PHOTO_FORMAT_SUCC_DAY";

    /**
     * Returns the activity the click started, or null when it started none; stepsWaitForTheFormats
     * asserts on that null.
     */
    private static Intent next(Activity from, int button) {
        from.findViewById(button).performClick();
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Asserts the intent opens page and returns the title of the IDPhotoItem carried under
     * KEY_PHOTO_FORMAT.
     */
    private static String picked(Intent intent, Class<?> page) {
        assertEquals(page.getName(), intent.getComponent().getClassName());
        return ((IDPhotoItem) intent.getParcelableExtra("KEY_PHOTO_FORMAT")).title;
    }

    @Test
    public void sizesTilesSearchAndNextStep() throws Exception {
        // Lets start-up loading finish so the database holds all 15 formats before counting.
        AppTestRunner.settle();
        assertEquals(15, DatabaseHolder.getDatabase().getIdPhotoItemDao().getAll().size());

        SizeSelectActivity sizes = Robolectric.buildActivity(SizeSelectActivity.class).setup().get();
        RecyclerView grid = sizes.findViewById(R.id.recycler_view);
        // The grid shows 9 of the 15 formats, and its first tile starts selected.
        assertEquals(9, grid.getAdapter().getItemCount());
        assertTrue(grid.getChildAt(0).isSelected());
        // Selecting the third tile must clear the first; the looper is idled so posted updates run
        // before the first tile is checked.
        grid.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(grid.getChildAt(0).isSelected());
        // From the plain size page the next step goes to the camera with the tapped size.
        assertEquals("小一寸", picked(next(sizes, R.id.txv_left_txv), TakePhotoActivity.class));

        // With KEY_FROM_GALLERY set, the search entry's intent is fed straight into
        // MoreSizeActivity.
        Intent gallery = new Intent().putExtra("KEY_FROM_GALLERY", true);
        sizes = Robolectric.buildActivity(SizeSelectActivity.class, gallery).setup().get();
        MoreSizeActivity more = Robolectric.buildActivity(MoreSizeActivity.class, next(sizes, R.id.rl_search))
                .setup().get();
        EditText search = more.findViewById(R.id.edt_search);
        RecyclerView list = more.findViewById(R.id.recycler_view);
        // Filtering happens on each setText: "4.8" leaves 4 sizes, a text that matches nothing
        // shows the not-found view, and the visa text shows the list again.
        search.setText("4.8");
        assertEquals(4, list.getAdapter().getItemCount());
        search.setText("海");
        assertEquals(View.VISIBLE, more.findViewById(R.id.txv_size_not_found).getVisibility());
        search.setText("签证");
        assertEquals(View.VISIBLE, list.getVisibility());
        // Idling lays out the filtered rows before the second is clicked; since the flow came from
        // the gallery, the next step opens PicPreviewActivity rather than the camera.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).performClick();
        assertEquals("日本签证", picked(next(more, R.id.txv_next_step), PicPreviewActivity.class));
    }

    @Test
    public void stepsWaitForTheFormats() throws Exception {
        AppTestRunner.settle();
        IDPhotoItemDao dao = DatabaseHolder.getDatabase().getIdPhotoItemDao();
        // With the cache emptied, the server is the only source of formats.
        dao.delete(dao.getAll());
        String backend = System.getProperty(HttpClient.BACKEND_PROPERTY);
        // A backend that cannot answer makes the fetch fail, as on a first run with no network.
        System.setProperty(HttpClient.BACKEND_PROPERTY, "http://127.0.0.1:1");
        // Clearing the static instance makes the next getInstance build a fresh view model that
        // loads from the empty cache and failing backend.
        java.lang.reflect.Field f = PhotoFormatViewModel.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null); // a first run whose formats have not come yet
        SizeSelectActivity sizes = Robolectric.buildActivity(SizeSelectActivity.class).setup().get();
        AppTestRunner.settle();
        // With no formats loaded, next step, search and more sizes all start nothing.
        for (int button : new int[]{R.id.txv_left_txv, R.id.rl_search, R.id.txv_more_size}) {
            assertEquals(null, next(sizes, button));
        }
        // Once the real backend is back and a fetch has settled, the same page's next step opens
        // the camera without being rebuilt.
        System.setProperty(HttpClient.BACKEND_PROPERTY, backend);
        PhotoFormatViewModel.getInstance().fetchFromServer();
        AppTestRunner.settle();
        assertEquals(TakePhotoActivity.class.getName(), next(sizes, R.id.txv_left_txv).getComponent().getClassName());
    }

    /**
     * Rebuilds the view model from scratch, waits for its loading and returns how many formats its
     * LiveData holds; getValue must be non-null by then.
     */
    private static int restart() throws Exception {
        java.lang.reflect.Field f = PhotoFormatViewModel.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        PhotoFormatViewModel.getInstance();
        AppTestRunner.settle();
        return PhotoFormatViewModel.getInstance().getFormatsLiveData().getValue().size();
    }

    @Test
    public void refreshesAtMostOnceASuccessfulDay() throws Exception {
        AppTestRunner.settle();
        IDPhotoItemDao dao = DatabaseHolder.getDatabase().getIdPhotoItemDao();
        // Deleting 5 of 15 leaves 10; the day stored at start-up is today, so the restart does not
        // refetch and 10 remain.
        dao.delete(dao.getAll().subList(0, 5));
        assertEquals(10, restart());

        // Backdating the day makes the next restart try the server; with the failing backend the
        // cache stays at 10 and the day is left unchanged.
        KeyValueStore.getInstance().putString(DAY, "2000-01-01");
        String backend = System.getProperty(HttpClient.BACKEND_PROPERTY);
        System.setProperty(HttpClient.BACKEND_PROPERTY, "http://127.0.0.1:1");
        assertEquals(10, restart());
        assertEquals("2000-01-01", KeyValueStore.getInstance().getString(DAY));

        // With the backend restored, the stale day triggers a fetch that refills all 15 rows and
        // stores today.
        System.setProperty(HttpClient.BACKEND_PROPERTY, backend);
        assertEquals(15, restart());
        assertEquals(15, dao.getAll().size());
        assertEquals(DateUtils.getToday(), KeyValueStore.getInstance().getString(DAY));
    }
}
