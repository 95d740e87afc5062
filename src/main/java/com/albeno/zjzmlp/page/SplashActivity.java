/*
 * Chooses the first screen on launch. It opens the welcome screen when the stored last-run version
 * is 0 or differs from the current version code, and the home screen otherwise. The current
 * version is saved before navigating, so the welcome screen appears once per version. Startup
 * tasks then run, and the splash finishes itself.
 */
package com.albeno.zjzmlp.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.util.AppInfo;
import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.Logger;

public class SplashActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int     versionCode = AppInfo.getInstance()
                                 .getVersionCode();
    int     lastVersion = KeyValueStore.getInstance()
                                       .getInt("KEY_LAST_RUN_VERSION");
    Intent  intent;
    Context context     = SplashActivity.this;
    if (lastVersion == 0 || versionCode != lastVersion) {
      KeyValueStore.getInstance()
                   .putInt("KEY_LAST_RUN_VERSION", versionCode);
      // 首次运行，跳转欢迎页
      Logger.info("SplashActivity_", "该版本首次运行，跳转欢迎页");
      intent = new Intent(context, WelcomeActivity.class);
      startActivity(intent);
    } else {
      Logger.info("SplashActivity_", "该版本已经运行过，跳转首页");
      intent = new Intent(context, HomePageActivity.class);
      startActivity(intent);
    }
    AppStartup.runStartupTasks();

    // Finishing removes the splash from the back stack, so pressing back on the next screen does
    // not return here.
    finish();
  }
}
