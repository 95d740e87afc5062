/*
 * Shows a list of orders in a RecyclerView, with one OrderListItemView per row bound by handing it
 * that order's OrderInfo. The owner supplies data through setOrders, which swaps the whole list
 * and refreshes it inside a main-thread task. onCreateViewHolder and onBindViewHolder only
 * delegate to createHolder and bindHolder.
 */
package com.albeno.zjzmlp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.ui.OrderListItemView;

import java.util.ArrayList;
import java.util.List;

public class OrderCardAdapter extends RecyclerView.Adapter
{
	/**
	 * Replaced only in the main-thread task in setOrders, so it changes together with
	 * notifyDataSetChanged.
	 */
	private List<OrderInfo> orders = new ArrayList<>();
	private Context context;

	public OrderCardAdapter(Context context)
	{
		this.context = context;
	}

	@Override
	public int getItemCount()
	{
		return orders.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((OrderCardHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createHolder(parent, viewType);
	}


	public OrderCardHolder createHolder(ViewGroup parent, int viewType)
	{
		// viewType is ignored, so every row is the same view type.
		OrderListItemView orderItemView = new OrderListItemView(context);
		return new OrderCardHolder(orderItemView);
	}

	public void bindHolder(final OrderCardHolder holder, int position)
	{
		// The row view receives the whole OrderInfo, and no other row state is set here.
		holder.orderCardView.setOrderInfo(orders.get(position));
	}

	/**
	 * A null list is ignored and the previous orders stay shown. A non-null list replaces all
	 * rows. The rows change on the main thread with their refresh, so callers may run on a
	 * background thread.
	 */
	public void setOrders(final List<OrderInfo> orders)
	{
		if (orders != null)
		{
			MainThreadExecutor.getInstance().execute(new Runnable()
			{
				@Override
				public void run()
				{
					OrderCardAdapter.this.orders.clear();
					OrderCardAdapter.this.orders.addAll(orders);
					notifyDataSetChanged();
				}
			});

		}
	}

	static class OrderCardHolder extends RecyclerView.ViewHolder
	{
		public OrderListItemView orderCardView;

		public OrderCardHolder(View itemView)
		{
			super(itemView);
			// The cast holds because createHolder always passes an OrderListItemView.
			orderCardView = (OrderListItemView) itemView;
		}
	}
}
