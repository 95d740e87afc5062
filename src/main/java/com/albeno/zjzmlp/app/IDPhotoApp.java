/*
 * Application entry point: it stores itself in a static field, then creates the app's singletons
 * and starts the Bugly crash reporter and Umeng analytics, all on the main thread during process
 * start.
 */
package com.albeno.zjzmlp.app;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.albeno.zjzmlp.crash.CrashHandler;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.login.QQLoginManager;
import com.albeno.zjzmlp.login.WeChatLoginManager;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.network.NetworkMonitor;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;
import com.albeno.zjzmlp.vm.UserInfoModel;
import com.albeno.zjzmlp.vm.ZygoteVM;

public class IDPhotoApp extends Application {
    public static IDPhotoApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before initSdks because code reached from there, such as CrashHandler's toast,
        // uses IDPhotoApp.instance as its context.
        instance=this;
        initSdks();
    }

    private void initSdks(){
        // CrashHandler is created first, so it becomes the default uncaught-exception handler
        // before the other singletons start.
        CrashHandler.getInstance();
        MainThreadExecutor.getInstance();
        KeyValueStore.getInstance();
        WeChatLoginManager.getInstance();
        QQLoginManager.getInstance();
        ZygoteVM.getInstance();
        UserInfoModel.getInstance();
        PhotoFormatViewModel.getInstance();
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        OrderManager.getInstance();
        AddressManager.getInstance();
        NetworkMonitor.getInstance();

        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", AppInfo.getInstance().getChannel(), UMConfigure.DEVICE_TYPE_PHONE, "");
    }
}
