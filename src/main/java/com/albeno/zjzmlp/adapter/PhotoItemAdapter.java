/*
 * Shows a fixed list of photo formats as PhotoFormatItemView tiles and tracks a single selection.
 * The constructor copies the list once and preselects the first item. A tap marks only the tapped
 * index in selections, stores selectedItem and selectedPosition, and refreshes the list so every
 * tile rebinds its selected state. Callers read the choice through getSelectedItem and
 * getSelectedPosition.
 */
package com.albeno.zjzmlp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.ui.PhotoFormatItemView;

import java.util.ArrayList;
import java.util.List;

public class PhotoItemAdapter extends RecyclerView.Adapter
{
	private List<IDPhotoItem> photoItems = new ArrayList<>();
	private IDPhotoItem selectedItem;

	/**
	 * Starts at 0 by the Java default, which matches the preselected first item before any tap.
	 */
	private int selectedPosition;
	/**
	 * Fixed at construction, and selections holds exactly this many flags.
	 */
	private int itemCount;
	private List<Boolean> selections = new ArrayList<>();

	private Context context;

	public PhotoItemAdapter(Context context, List<IDPhotoItem> items)
	{
		this.context = context;
		photoItems.clear();
		photoItems.addAll(items);

		itemCount = photoItems.size();
		for (int i = 0; i < itemCount; i++)
		{
			// Example: three items give selections of [true, false, false].
			selections.add(i == 0);
		}
		if (photoItems.size() > 0)
		{
			// An empty list leaves selectedItem null.
			selectedItem = photoItems.get(0);
		}
	}


	public PhotoItemHolder createHolder(ViewGroup parent, int viewType)
	{
		PhotoFormatItemView itemView = new PhotoFormatItemView(context);
		return new PhotoItemHolder(itemView);
	}

	public IDPhotoItem getSelectedItem()
	{
		return selectedItem;
	}

	public void bindHolder(final PhotoItemHolder holder, final int position)
	{
		holder.photoView.setData(photoItems.get(position));
		holder.photoView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < itemCount; i++)
				{
					if (i == position)
					{
						selections.set(i, true);
					}
					else
					{
						selections.set(i, false);
					}
				}
				// Marks this tile at once, and notifyDataSetChanged then rebinds every tile from
				// selections, which clears the others.
				holder.photoView.setSelected(true);
				selectedItem = photoItems.get(position);
				selectedPosition = position;
				notifyDataSetChanged();
			}
		});
		holder.photoView.setSelected(selections.get(position));

	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	@Override
	public int getItemCount()
	{
		return photoItems.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((PhotoItemHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createHolder(parent, viewType);
	}

	static class PhotoItemHolder extends RecyclerView.ViewHolder
	{
		public PhotoFormatItemView photoView;
		public PhotoItemHolder(View itemView)
		{
			super(itemView);
			photoView = (PhotoFormatItemView) itemView;
		}
	}
}
