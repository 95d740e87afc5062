/*
 * Lets the user pick one of the generated ID photos, one colour per page, in a ViewPager. The
 * photo list comes from the make result in the intent, filtered to photos that have a url, and the
 * page stops early if none remain. Tapping a page scrolls to it, and the page-change listener
 * tracks the current position in selectedIndex. The next-step button forwards all incoming extras
 * plus the chosen photo to MakeIdPhotoActivity.
 */
package com.albeno.zjzmlp.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.ViewPagerAdapter;
import com.albeno.zjzmlp.adapter.ZoomPageTransformer;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.model.IDPhoto;
import com.albeno.zjzmlp.model.IDPhotoMakeResult;
import com.albeno.zjzmlp.ui.IDPhotoItemView;
import com.albeno.zjzmlp.ui.TitleView;

import java.util.ArrayList;
import java.util.List;

public class ColorSelectActivity extends BaseActivity {
    private ViewPager viewPager;

    private TitleView titleView;
    private List<IDPhoto> photoList;
    private ViewPagerAdapter pagerAdapter;

    /**
     * Position of the chosen page: it starts at 1 when there are several photos and at 0 for one.
     */
    private int selectedIndex;

    private void initPager() {
        List<IDPhotoItemView> itemViewList = new ArrayList<>();
        for (int i = 0; i < photoList.size(); i++) {
            IDPhoto photo = photoList.get(i);
            IDPhotoItemView itemView = new IDPhotoItemView(ColorSelectActivity.this);
            itemView.setIDPhoto(photo);
            itemViewList.add(itemView);
            // The anonymous listener needs a final copy of the loop index.
            final int index = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index, true);
                }
            });
        }
        pagerAdapter = new ViewPagerAdapter(ColorSelectActivity.this, itemViewList);
        viewPager.setPageTransformer(true, new ZoomPageTransformer());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectedIndex = position;
                Logger.e("ColorSelectActivity_", "position:" + position + ",mSelectIndex:" + selectedIndex);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A limit equal to the page count keeps every page alive instead of rebuilding pages that
        // scroll out of view.
        viewPager.setOffscreenPageLimit(itemViewList.size());
        // With two or more photos the second page opens first; for example, three photos open on
        // the middle one. With one page setCurrentItem is not called, so selectedIndex is set
        // directly.
        if (itemViewList.size() == 1) {
            selectedIndex = 0;
        } else {
            selectedIndex = 1;
            viewPager.setCurrentItem(1);
        }
        // Turning off clipping lets neighbouring pages draw inside the pager's padding.
        viewPager.setClipToPadding(false);
    }

    private void initViews() {
        viewPager = findViewById(R.id.view_pager);

        findViewById(R.id.txv_next_step).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMakeIdPhoto();
            }
        });
        titleView = findViewById(R.id.titleView);
        titleView.setTitle("选择颜色");
    }

    private void readPhotoList() {
        IDPhotoMakeResult result = getIntent().getParcelableExtra("KEY_MAKE_RESULT");
        // A null result, a null list and an empty list all close the page, leaving photoList null;
        // so does a list in which no photo has a url.
        if (result == null || result.photoList == null || result.photoList.size() == 0) {
            ToastUtil.show("证件照制作失败，无有效数据！");
            finish();
        } else {
            photoList = new ArrayList<>();
            for (IDPhoto photo : result.photoList) {
                if (!TextUtils.isEmpty(photo.url))
                    photoList.add(photo);
            }
            Logger.e("ColorSelectActivity_", "mIDPhotoList:" + photoList.size() + ",result.photoList=" + result.photoList);
            if (photoList.size() == 0) {
                ToastUtil.show("证件照制作失败，无有效数据！");
                finish();
                photoList = null;
            }
        }
    }

    private void goToMakeIdPhoto() {
        Intent intent = new Intent(ColorSelectActivity.this, MakeIdPhotoActivity.class);
        // Copies every incoming extra, the make result included, into the new intent.
        intent.putExtras(this.getIntent().getExtras());
        // Clamps the index into 0..size-1 before the lookup; for example, a size of 1 with an
        // index of 1 becomes 0.
        if (selectedIndex >= photoList.size())
            selectedIndex = photoList.size() - 1;
        if (selectedIndex < 0)
            selectedIndex = 0;
        intent.putExtra("KEY_SELECTED_ID_PHOTO", photoList.get(selectedIndex));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_select);
        readPhotoList();
        // 无有效数据时页面已关闭，不再初始化
        if (photoList == null)
            return;
        // initViews must run before initPager, because initPager uses viewPager.
        initViews();
        initPager();
    }
}
