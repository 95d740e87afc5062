/*
 * Shows a full-screen introduction of three pages in a ViewPager, and checks storage permission on
 * start, sending a permission request when it is missing. The first two pages are static layouts;
 * the third has a button that opens the home page and finishes this activity, so Back does not
 * return to the introduction. The request uses code 1, and onRequestPermissionsResult rechecks
 * WRITE_EXTERNAL_STORAGE for that code and shows a warning toast if it is still not granted.
 */
package com.albeno.zjzmlp.page;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.ViewPagerAdapter2;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {
    private ViewPager viewPager;
    private ViewPagerAdapter2 pagerAdapter;

    private void initViews() {
        // Runs before the pages are built, so a system permission prompt may appear over the first
        // page.
        requestStoragePermission();
        viewPager = findViewById(R.id.view_pager);

        List<View> views = new ArrayList<>();
        // Inflated with no parent; the adapter receives the finished views in display order.
        views.add(LayoutInflater.from(this).inflate(R.layout.page_welcome_1, null));
        views.add(LayoutInflater.from(this).inflate(R.layout.page_welcome_2, null));

        View rootOfView3 = LayoutInflater.from(this).inflate(R.layout.page_welcome_3, null);
        // The last page leads on to the home page
        rootOfView3.findViewById(R.id.txv_goto_home).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WelcomeActivity.this, HomePageActivity.class);
                    startActivity(intent);
                    // finish removes the introduction from the back stack once the user moves on.
                    finish();
                }
            }
        );
        views.add(rootOfView3);

        pagerAdapter = new ViewPagerAdapter2(this, views);
        viewPager.setAdapter(pagerAdapter);


    }

    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{}, 1);
        }
    }


    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the code sent by requestStoragePermission, is handled; other codes
        // are ignored.
        switch (requestCode) {
            case 1: {
                // The permission is read again instead of taken from grantResults, so the toast
                // reflects the current state whatever the result arrays contain.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show("\u6ca1\u6709SD\u5361\u5b58\u50a8\u6743\u9650\u4f1a\u5bfc\u81f4\u56fe\u7247\u65e0\u6cd5\u5b58\u50a8\u5230\u624b\u673a\uff01");
                }

                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
        initViews();
    }
}
