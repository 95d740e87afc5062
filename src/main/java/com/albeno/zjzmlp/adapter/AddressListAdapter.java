/*
 * Shows the user's saved addresses in a RecyclerView with one AddressItemView per row, and each
 * row offers three actions: make it the active address, edit it, or delete it. Deleting sends a
 * request through UserApi. The row is removed only when the server answers with the exact success
 * message, and if the active address was deleted, the first remaining address becomes active. The
 * rows change only in tasks run through MainThreadExecutor, together with notifyDataSetChanged.
 * The edited flag records any row action since the last non-null setAddresses, and callers read it
 * through isEdited.
 */
package com.albeno.zjzmlp.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.manager.AddressManager;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.page.AddAddressActivity;
import com.albeno.zjzmlp.ui.AddressItemView;
import com.albeno.zjzmlp.vm.UserApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddressListAdapter extends RecyclerView.Adapter
{
	/**
	 * Replaced only inside the tasks posted to the main thread, so its contents change together
	 * with the refresh.
	 */
	private List<UserAddress> addresses = new ArrayList<>();
	private Activity activity;
	/**
	 * Set true by each of the three row actions and reset to false by setAddresses with a non-null
	 * list.
	 */
	private boolean edited = false;

	public AddressListAdapter(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public int getItemCount()
	{
		return addresses.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindAddressHolder((AddressHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createAddressHolder(parent, viewType);
	}

	/**
	 * viewType is ignored, so there is one row kind, built with the activity as its context.
	 */
	public AddressHolder createAddressHolder(ViewGroup parent, int viewType)
	{
		AddressItemView addressItemView = new AddressItemView(activity);
		return new AddressHolder(addressItemView);
	}

	public void bindAddressHolder(AddressHolder holder, int position)
	{
		// The listeners capture this address object, not the position, so a click still acts on
		// the right entry after rows shift.
		final UserAddress address = addresses.get(position);
		holder.addressView.setAddress(address);
		holder.addressView.setDefaultLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AddressManager.getInstance().saveActiveAddress(address);
				// The whole list is rebound after the active address changes, not just this row.
				edited = true;
				MainThreadExecutor.getInstance().post(new Runnable()
				{
					@Override
					public void run()
					{
						notifyDataSetChanged();
					}
				});
			}
		});

		holder.addressView.modifyAddressLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				edited = true;
				// edited is set before the edit screen opens, so isEdited reports a change even if
				// nothing is saved there.
				AddAddressActivity.start(activity, address);
			}
		});

		holder.addressView.deleteLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				edited = true;
				deleteAddress(address);
			}
		});
	}

	private void deleteAddress(final UserAddress address)
	{
		// Without an id there is nothing to send, so no request is made; edited was already set
		// true by the click.
		if (TextUtils.isEmpty(address.addressId))
		{

			Logger.e("AddressListAdapter_", "不是有效的地址无需删除！");
			return;
		}
		Callback resultCb = new Callback()
		{
			@Override
			public void onResponse(Call call, Response response)
			{
				JSONObject resultJO = null;
				try
				{
					// Reading the body or parsing it can throw; either case leaves resultJO null
					// and shows the failure toast.
					resultJO = new JSONObject(response.body().string());
				}
				catch (Exception e)
				{
					// 解析失败时 resultJO 保持为 null
				}
				Logger.d("AddressListAdapter_", "onResponse:" + resultJO);
				if (resultJO == null)
				{
					ToastUtil.show("删除失败!");
					return;
				}

				String message = resultJO.optString("message");
				// The server's message is shown whether or not it reports success.
				ToastUtil.show(message);
				// Only the exact success message removes the row and can clear the active address.
				if (!"删除成功".equals(message))
				{
					return;
				}
				// Runs on the callback thread before the post and returns whether the deleted id
				// was the active one.
				final boolean isActiveDeleted = AddressManager.getInstance().clearActiveAddressIfMatches(address.addressId);
				// OkHttp runs this callback off the main thread, so the list change and the refresh
				// are posted there.
				MainThreadExecutor.getInstance().post(new Runnable()
				{
					@Override
					public void run()
					{
						//从列表中删掉该地址
						addresses.remove(address);
						// Example: with rows A (active), B and C, deleting A makes B active; if A
						// was the only row, no new active address is set.
						if (isActiveDeleted)
						{
							//此时已经是空地址，要重新设置一个新的默认地址
							if (addresses.size() > 0)
							{
								AddressManager.getInstance().saveActiveAddress(addresses.get(0));
							}
						}
						notifyDataSetChanged();
					}
				});

			}

			@Override
			public void onFailure(Call call, IOException e)
			{
				// A network failure only shows a toast, and the row stays in the list.
				ToastUtil.show("删除失败");
			}
		};
		UserApi.getInstance().deleteAddress(address.addressId,resultCb);
	}

	/**
	 * A null list is ignored and the current rows are kept. A non-null list replaces all rows and
	 * resets `edited`. The rows change on the main thread with their refresh, so callers may run on
	 * a network callback thread.
	 */
	public void setAddresses(final List<UserAddress> addresses)
	{
		if (addresses != null)
		{
			MainThreadExecutor.getInstance().execute(new Runnable()
			{
				@Override
				public void run()
				{
					AddressListAdapter.this.addresses.clear();
					AddressListAdapter.this.addresses.addAll(addresses);
					notifyDataSetChanged();
				}
			});
			// edited is reset here at call time, not inside the task that swaps the rows.
			edited = false;
		}
	}

	public void setEdited(boolean edited)
	{
		this.edited = edited;
	}

	public boolean isEdited()
	{
		return edited;
	}

	/**
	 * The cast needs itemView to be an AddressItemView, which createAddressHolder guarantees.
	 */
	static class AddressHolder extends RecyclerView.ViewHolder
	{
		public AddressItemView addressView;

		public AddressHolder(View itemView)
		{
			super(itemView);
			addressView = (AddressItemView) itemView;
		}
	}
}
