package com.albeno.zjzmlp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.model.IDPhotoItem;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.model.QueryIDPhotoResult;
import com.albeno.zjzmlp.page.OrderDetailActivity;
import com.albeno.zjzmlp.vm.PhotoApi;
import com.albeno.zjzmlp.vm.PhotoFormatViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Each bind requests the order's photo from the server and looks up the format title locally.
 */
public class OrderListAdapter extends RecyclerView.Adapter
{
	private List<OrderInfo> orders = new ArrayList<>();
	private Activity activity;

	public OrderListAdapter(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getItemCount()
	{
		return orders.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindHolder((OrderListHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createHolder(parent, viewType);
	}


	/**
	 * Called from network callbacks, so Glide and the view change are posted to the main thread.
	 * A holder bound to another order since the request keeps that order's photo.
	 */
	private void loadOrderPhoto(final OrderListHolder holder, final OrderInfo info, final String photoUrl)
	{
		MainThreadExecutor.getInstance().post(new Runnable()
		{
			@Override
			public void run()
			{
				if (holder.orderInfo != info)
				{
					return;
				}
				if (!TextUtils.isEmpty(photoUrl))
				{
					holder.photoView.setVisibility(View.VISIBLE);
					Glide.with(activity)
							.load(photoUrl)
							.into(holder.photoView);

				}
				else
				{
					holder.photoView.setVisibility(View.VISIBLE);
					// no photo: the tile shows its background, not a photo from an earlier order
					Glide.with(activity).clear(holder.photoView);
				}
			}
		});
	}

	public OrderListHolder createHolder(ViewGroup parent, int viewType)
	{
		View convView = LayoutInflater.from(activity).inflate(R.layout.view_order_item,null);
		return new OrderListHolder(convView);
	}

	public void bindHolder(final OrderListHolder holder, int position)
	{
		final OrderInfo info = orders.get(position);
		holder.orderInfo = info;

		// A request is sent on every bind, including rebinds of the same row while scrolling.
		Callback resultCb = new Callback()
		{
			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				String responseStr = response.body().string();
				// An empty body is handled like a failed request and loads no photo.
				if (TextUtils.isEmpty(responseStr))
				{
					loadOrderPhoto(holder, info, "");
				}
				else
				{
					Logger.d("OrderInfoAdapter_", ">onResponse jsonArray" + responseStr);
					Gson gson = new Gson();
					// A body that is not JSON, or a literal null, loads no photo, like a failed
					// request.
					QueryIDPhotoResult result = null;
					try
					{
						result = gson.fromJson(responseStr, QueryIDPhotoResult.class);
					}
					catch (Exception e)
					{
					}
					loadOrderPhoto(holder, info, result == null ? "" : result.photo_url);
				}
			}

			@Override
			public void onFailure(Call call, IOException e)
			{
				Logger.e("OrderInfoAdapter_", ">onPaySucc onFailure");
				loadOrderPhoto(holder, info, "");
			}
		};
		PhotoApi.getInstance().getIDPhotoFromServer(info.order_id, resultCb);

		// The title is looked up by `spec_id`. An unknown id sets an empty title, so a reused
		// holder does not keep the previous order's title.
		IDPhotoItem itemData = PhotoFormatViewModel.getInstance().findById(info.spec_id);
		if (itemData != null)
		{
			holder.titleView.setText(itemData.title);
		}
		else
		{
			holder.titleView.setText("");
		}

		holder.rootView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OrderDetailActivity.start(activity,info);
			}
		});
	}

	/**
	 * A null list is ignored and the current rows are kept. The rows change on the main thread with
	 * their refresh, so this may be called from a network callback thread.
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
					OrderListAdapter.this.orders.clear();
					OrderListAdapter.this.orders.addAll(orders);
					notifyDataSetChanged();
				}
			});

		}
	}

	static class OrderListHolder extends RecyclerView.ViewHolder
	{
		public View rootView;
		public ImageView photoView;
		public TextView titleView;
		/** The order last bound, so a late photo answer for another order is dropped. */
		public OrderInfo orderInfo;

		public OrderListHolder(View itemView)
		{
			super(itemView);
			photoView = itemView.findViewById(R.id.igv_pic);
			titleView = itemView.findViewById(R.id.txv_format_title);
			rootView = itemView.findViewById(R.id.rootView);
		}
	}
}
