/*
 * Supplies a fixed, prebuilt list of IDPhotoItemView pages to a ViewPager, each page filling the
 * pager's width. Each page is added to the container when instantiated and removed when destroyed.
 * The view itself serves as the page key.
 */
package com.albeno.zjzmlp.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.albeno.zjzmlp.ui.IDPhotoItemView;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter
{
	List<IDPhotoItemView> pageViews = new ArrayList<>();

	Context context;

	@Override
	public float getPageWidth(int position)
	{
		return 1.0f;
	}

	public ViewPagerAdapter(Context context, List<IDPhotoItemView> pageViews)
	{
		this.context = context;
		this.pageViews.addAll(pageViews);
	}

	@Override
	public int getCount()
	{
		return pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// This works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		IDPhotoItemView view = pageViews.get(position);
		// Pages are never recreated; the stored view is added back each time it is instantiated.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((IDPhotoItemView) object);
	}

}
