/*
 * Exercises the update dialog against a shadowed DownloadManager that mimics a phone: an unknown
 * size is -1 and numeric columns are read as ints. The test sets the download's size and byte
 * counts by hand and waits for the dialog's progress label, which comes from polling the
 * download's query. It walks the missing-APK case, a stale file that forces a fresh download,
 * progress through to install, and closing the dialog mid-download.
 */
package com.albeno.zjzmlp.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.database.*;
import android.os.Environment;
import android.view.*;
import android.widget.*;

import com.albeno.zjzmlp.*;
import com.albeno.zjzmlp.manager.UpdateManager;
import com.albeno.zjzmlp.model.UpdateInfo;
import com.albeno.zjzmlp.page.UserCenterActivity;
import com.albeno.zjzmlp.vm.ZygoteVM;

import java.io.File;
import java.net.URL;
import java.nio.file.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

/** UpdateDialog shows the update text, downloads the APK, shows the progress and installs it. */
@RunWith(AppTestRunner.class)
@Config(shadows = UpdateTest.PhoneDownloads.class)
public class UpdateTest {
    /** A phone's DownloadManager: size -1 until known, numbers read as int, "" for no description. */
    @Implements(DownloadManager.class)
    public static class PhoneDownloads extends ShadowDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // The base shadow records the request, and only the size is then reset to -1.
            long id = super.enqueue(request);
            ((ShadowRequest) Shadow.extract(request)).setTotalSize(-1);
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                public int getInt(int column) {
                    // Values read through getInt are the long values cut to int.
                    return (int) getLong(column);
                }

                public String getString(int column) {
                    return column == 1 ? "" : super.getString(column);
                }
            };
        }
    }

    /**
     * The shadow of the application's DownloadManager. getRequest(n) is the n-th enqueued
     * download.
     */
    private final ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    private Activity activity;

    private TextView openUpdateDialog() throws Exception {
        activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.horizontal_item_list_view)).getChildAt(5).performClick();
        // Lets the dialog open, then returns its update button, whose label shows the download
        // state.
        AppTestRunner.settle();
        return (TextView) Popups.find(activity, R.id.txv_update);
    }

    private void waitFor(TextView view, String text) throws Exception {
        // Runs up to 50 settle rounds. If the label never matches, the final assert reports its
        // last text.
        for (int i = 0; i < 50 && !text.equals(view.getText().toString()); i++) {
            AppTestRunner.settle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void downloadsAndInstalls() throws Exception {
        // Update info with text but no APK details.
        UpdateInfo info = new UpdateInfo();
        info.updateInfo = "新版本";
        UpdateManager.getInstance().onUpdateInfoReceived(info);
        openUpdateDialog().performClick();
        // With no APK to fetch, the click only toasts and enqueues no download.
        assertEquals("apk不存在", ShadowToast.getTextOfLatestToast());
        assertEquals(0, downloads.getRequestCount());

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Pointing external storage at the Downloads folder's parent keeps the public Downloads
        // path under that same root.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        AppTestRunner.server.publishRelease(2, "修复了已知问题", 0);
        ZygoteVM.getInstance().requestClientInfo();
        AppTestRunner.settle();
        TextView update = openUpdateDialog();
        assertEquals("修复了已知问题", ((TextView) Popups.find(activity, R.id.txv_update_content)).getText().toString());

        // a broken file left with the download's name is not installed but downloaded again
        info = UpdateManager.getInstance().getUpdateInfo();
        File apk = new File(dir, info.apkMd5 + ".apk");
        // A one-byte file under the expected md5 name must not be installed.
        Files.write(apk.toPath(), new byte[]{1});
        update.performClick();
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        PhoneDownloads.ShadowRequest download = Shadow.extract(downloads.getRequest(0));
        assertEquals(info.apkUrl, download.getUri().toString());
        // A size of -1 is shown as 0%.
        waitFor(update, "下载中0%");
        download.setTotalSize(1000);
        download.setBytesSoFar(500);
        // 500 of 1000 bytes gives 500 * 100 / 1000 = 50%.
        waitFor(update, "下载中50%");
        update.performClick();
        // A click during the download does not enqueue a second one.
        assertEquals(1, downloads.getRequestCount());

        // Writes the real APK bytes so the finished file passes its check once the count reaches
        // the total.
        Files.write(apk.toPath(), new URL(info.apkUrl).openStream().readAllBytes());
        download.setBytesSoFar(1000);
        waitFor(update, "点击安装");
        // The install is a started activity carrying the APK MIME type and a FileProvider content
        // URI for the file in external Downloads.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.albeno.zjzmlp.fileprovider/external/Download/" + info.apkMd5 + ".apk", install.getDataString());

        // closing the dialog mid-download ends its polling
        apk.delete();
        update = openUpdateDialog();
        update.performClick();
        waitFor(update, "下载中0%");
        Popups.find(activity, R.id.txv_refuse).performClick();
        download = Shadow.extract(downloads.getRequest(1));
        download.setTotalSize(1000);
        download.setBytesSoFar(500);
        // Gives the stopped poller time in which it would have run. The label staying at 0% shows
        // it no longer updates.
        Thread.sleep(400);
        AppTestRunner.settle();
        assertEquals("下载中0%", update.getText().toString());
    }
}
