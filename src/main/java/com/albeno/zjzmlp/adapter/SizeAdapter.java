/*
 * Lists photo sizes with each row's title and size text, and highlights at most one row. setItems
 * replaces the items and resets every selection flag to false. A tap, or a call to
 * setSelectedPosition, marks one index through updateSelection, stores selectedItem and refreshes
 * the list. bindHolder then repaints each row's background from selections and sets both texts to
 * the same gray.
 */
package com.albeno.zjzmlp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.model.IDPhotoItem;

import java.util.ArrayList;
import java.util.List;

public class SizeAdapter extends RecyclerView.Adapter
{
	private Context context;
	private List<IDPhotoItem> sizeItems = new ArrayList<>();
	private IDPhotoItem selectedItem;
	/**
	 * One flag per entry in sizeItems, and setItems rebuilds it to the same length so
	 * get(position) in bindHolder stays in range.
	 */
	private List<Boolean> selections = new ArrayList<>();

	public SizeAdapter(Context context)
	{
		this.context = context;
	}

	@Override
	public int getItemCount()
	{
		return sizeItems.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((SizeHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createHolder(parent, viewType);
	}

	/**
	 * Leaves exactly one flag true for an index in range, and clears every flag for an index out
	 * of range.
	 */
	private void updateSelection(int selectPosition)
	{
		int count = selections.size();
		for (int i = 0; i < count; i++)
		{
			if (i == selectPosition)
			{
				selections.set(i, true);
			}
			else
			{
				selections.set(i, false);
			}
		}
	}

	public SizeHolder createHolder(ViewGroup parent, int viewType)
	{
		View convView = LayoutInflater.from(context).inflate(R.layout.view_size_item,null);
		return new SizeHolder(convView);
	}

	public IDPhotoItem getSelectedItem()
	{
		return selectedItem;
	}

	public void setSelectedPosition(int position)
	{
		// Positions out of range change nothing, including any call while the list is empty.
		// Example: with 4 items only 0 to 3 are accepted.
		if (position >=0 && position <= selections.size() - 1)
		{
			updateSelection(position);
			selectedItem = sizeItems.get(position);
			notifyDataSetChanged();
		}
	}

	public void bindHolder(SizeHolder holder, final int position)
	{
		final IDPhotoItem item = sizeItems.get(position);
		holder.titleView.setText(item.title);
		holder.sizeView.setText(item.size);
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateSelection(position);
				selectedItem = sizeItems.get(position);
				notifyDataSetChanged();
			}
		});

		if (selections.get(position))
		{
			// The selected row gets a translucent fill (alpha 100 of 255), while the other rows
			// use the resource color.
			holder.itemView.setBackgroundColor(Color.argb(100,249,204,226));
		}
		else
		{
			holder.itemView.setBackgroundResource(R.color.colorDarkWhite);
		}
		holder.titleView.setTextColor(context.getResources().getColor(R.color.colorGray9b));
		holder.sizeView.setTextColor(context.getResources().getColor(R.color.colorGray9b));
	}

	public void setItems(List<IDPhotoItem> items)
	{
		sizeItems.clear();
		sizeItems.addAll(items);
		selections.clear();
		int count = sizeItems.size();
		for (int i = 0;i < count; i++)
		{
			// No row is highlighted after a new list until a tap or setSelectedPosition marks one.
			selections.add(false);
		}
		notifyDataSetChanged();
	}


	static class SizeHolder extends RecyclerView.ViewHolder
	{
		public TextView titleView;
		public TextView sizeView;
		public SizeHolder(View itemView)
		{
			super(itemView);
			titleView = itemView.findViewById(R.id.txv_title);
			sizeView = itemView.findViewById(R.id.txv_size);
		}
	}
}
