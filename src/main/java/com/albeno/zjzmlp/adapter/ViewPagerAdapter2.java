/*
 * Supplies a ViewPager with a fixed set of pages. The constructor copies the given views into its
 * own list. instantiateItem adds the view at a position to the pager's container and returns that
 * same view as the page key, destroyItem removes it again, and isViewFromObject matches a page to
 * its key by identity.
 */
package com.albeno.zjzmlp.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter2 extends PagerAdapter {
    Context context;
    List<View> views = new ArrayList<>();

    public ViewPagerAdapter2(Context context, List<View> views) {
        this.context = context;
        this.views.addAll(views);
    }

    @Override
    public float getPageWidth(int position) {
        return 1.0f;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View childView = views.get(position);
        container.addView(childView);
        return childView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
