/*
 * Update prompt that downloads and installs a new APK. Tapping update checks the server's URL and
 * MD5, reuses an already downloaded file whose MD5 matches, and otherwise enqueues a Wi‑Fi-only
 * DownloadManager job into the public Downloads folder. A Timer polls the job every 300 ms off the
 * main thread, verifies the MD5 once the download completes, and posts the result to the main
 * thread, which updates the button and installs. The timer field is the running flag: it is
 * non-null only while polling, and clearing it on finish, failure or detach drops any later
 * result.
 */
package com.albeno.zjzmlp.dialog;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.ApkInstaller;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.manager.UpdateManager;
import com.albeno.zjzmlp.model.UpdateInfo;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okio.HashingSource;
import okio.Okio;

public class UpdateDialog extends BaseDialog {
    private TextView  versionText, updateContentText, refuseText, updateText;
    private UpdateInfo updateInfo;
    DownloadManager downloadManager;
    /**
     * Returned by enqueue and used to filter every progress query to this one download.
     */
    long downloadId;
    private DownloadManager.Query query;
    /**
     * Non-null only while a download is being polled; it is set, read and cleared only on the main
     * thread.
     */
    private Timer timer;
    private TimerTask progressTask;
    /**
     * Path in the public Downloads folder named after the MD5 with an .apk suffix; it matches the
     * download destination, so a later tap finds the same file.
     */
    private String apkPath;

    public UpdateDialog(Context context) {
        super(context, R.layout.dialog_update);
    }

    private void showUpdateContent(){
        updateContentText.setText(updateInfo.updateInfo);
    }

    /**
     * Runs on the Timer thread; the cursor read and the MD5 check happen here, so only the small
     * UI update is posted to the main thread.
     */
    private void queryDownloadProgress(){
        if(downloadManager==null){
            return;
        }
        // The Query object is reused; setFilterById replaces the id filter on each poll.
        Cursor cursor=downloadManager.query(query.setFilterById(downloadId));
        if(cursor!=null&&cursor.moveToFirst()){
            String localUri=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            int bytesSoFar=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            // Example: 1,500,000 of 3,000,000 bytes gives 150,000,000 / 3,000,000 = 50 percent.
            int totalSize=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            String title=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            String description=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
            long id =cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            String url=cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
            final boolean failed=cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_FAILED;
            // long arithmetic so large downloads do not overflow; a size not known yet shows 0
            final int progress=totalSize>0?(int) ((long) bytesSoFar*100/totalSize):0;
            // Only a finished download whose MD5 is the one the server gave is installed.
            final boolean intact=progress==100&&isApkIntact();
            Logger.log("UpdateDialog_","progress="+progress);
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    if(timer==null){
                        // polling has ended (installed, failed or dialog closed): a late result is dropped
                        return;
                    }
                    // A failed download also ends polling; because intact is false for it, it
                    // takes the failure branch.
                    if(progress==100||failed){
                        timer.cancel();
                        timer=null;
                        if(intact){
                            // Installing happens after the timer is cleared, so a second finished
                            // result is dropped by the null check above and cannot install twice.
                            ApkInstaller.install(apkPath);
                            updateText.setText("点击安装");
                        }else{
                            ToastUtil.show("下载失败");
                            updateText.setText(R.string.update_now);
                        }
                    }else{
                        updateText.setText("下载中"+progress+"%");
                    }
                }
            });

        }
        // The cursor is closed whether or not it had a row.
        if(cursor!=null){
            cursor.close();
        }
    }

    /**
     * Streams the whole file through an MD5 hash into a blackhole and compares the hex digest,
     * ignoring case, with the server MD5; a missing or unreadable file gives false.
     */
    private boolean isApkIntact(){
        try (HashingSource source=HashingSource.md5(Okio.source(new File(apkPath)))) {
            Okio.buffer(source).readAll(Okio.blackhole());
            return source.hash().hex().equalsIgnoreCase(UpdateManager.getInstance().getUpdateInfo().apkMd5);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void initViews(View contentView) {
        // Read once for the description text; the click handler reads UpdateManager again at tap
        // time for the URL and MD5.
        updateInfo= UpdateManager.getInstance().getUpdateInfo();
        // The dialog's view leaves its window when the dialog is closed in any way or its page
        // ends; the progress polling ends with it.
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if(timer!=null){
                    timer.cancel();
                    timer=null;
                }
            }
        });

        versionText=contentView.findViewById(R.id.txv_version);
        updateContentText=contentView.findViewById(R.id.txv_update_content);
        refuseText=contentView.findViewById(R.id.txv_refuse);
        refuseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        updateText=contentView.findViewById(R.id.txv_update);
        updateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both URL and MD5 are required: the MD5 names the file and decides whether it may
                // be installed.
                if(TextUtils.isEmpty(UpdateManager.getInstance().getUpdateInfo().apkUrl)||TextUtils.isEmpty(UpdateManager.getInstance().getUpdateInfo().apkMd5)){
                    ToastUtil.show("apk不存在");
                    return;
                }
                if(timer!=null){
                    // a download is running; its progress shows on this button
                    return;
                }

                apkPath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+File.separator+UpdateManager.getInstance().getUpdateInfo().apkMd5+".apk";
                File apkFile=new File(apkPath);
                // This branch also handles a tap after a finished download, installing the
                // verified file again without downloading it.
                if(apkFile.exists()&&isApkIntact()){
                    updateText.setText("点击安装");
                    ApkInstaller.install(apkPath);
                    return;
                }
                // A file with another MD5 (a broken or altered download) is replaced by a new download.
                apkFile.delete();
                timer=new Timer();
                progressTask=new TimerTask() {
                    @Override
                    public void run() {
                        queryDownloadProgress();
                    }
                };
                downloadManager=(DownloadManager) IDPhotoApp.instance.getSystemService(Context.DOWNLOAD_SERVICE);
                query=new DownloadManager.Query();
                DownloadManager.Request request=new DownloadManager.Request(Uri.parse(UpdateManager.getInstance().getUpdateInfo().apkUrl));
                // The transfer is allowed only over Wi‑Fi; on other networks it does not progress,
                // and the button keeps showing the last percentage.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.allowScanningByMediaScanner();
                // The destination file name matches apkPath built above, so the verification reads
                // the file this job writes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, UpdateManager.getInstance().getUpdateInfo().apkMd5+".apk");
                request.allowScanningByMediaScanner();
                request.setTitle(IDPhotoApp.instance.getResources().getString(R.string.app_name));
                request.setMimeType("application/vnd.android.package-archive");
                downloadId=downloadManager.enqueue(request);
                // The first poll runs at once, then every 300 ms, each on the Timer's own
                // background thread.
                timer.schedule(progressTask, 0, 300);
            }
        });
        showUpdateContent();
    }


}
