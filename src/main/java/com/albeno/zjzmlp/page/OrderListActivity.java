/*
 * Lists the user's orders in a RecyclerView and swaps in an empty-state hint when there are none.
 * onCreate binds the title, hint and list, then initList fills the adapter from OrderManager's
 * current orders, registers a listener and asks for a refresh. Each update refills the adapter and
 * recomputes the empty state, and onDestroy removes the listener again.
 */
package com.albeno.zjzmlp.page;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.OrderCardAdapter;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.ui.TitleView;

import java.util.List;

public class OrderListActivity extends BaseActivity {

    private TitleView titleView;
    private TextView emptyHintView;
    private RecyclerView recyclerView;
    private OrderCardAdapter orderAdapter;
    /**
     * Kept in a field so onDestroy can unregister the same instance that initList added.
     */
    private OrderManager.OrderListListener orderListener;

    /**
     * 初始化订单列表视图
     */
    private void initList() {
        orderAdapter = new OrderCardAdapter(this);
        recyclerView.setAdapter(orderAdapter);
        // Shows the orders already held by the manager, so the list is not blank while the refresh
        // is pending.
        orderAdapter.setOrders(OrderManager.getInstance().getOrders());
        orderListener = new OrderManager.OrderListListener() {
                @Override
                public void onOrdersUpdated(List<OrderInfo> orders) {
                    // Re-reads the manager's list rather than using the orders argument.
                    orderAdapter.setOrders(OrderManager.getInstance().getOrders());
                    updateEmptyState();
                }
            };
        OrderManager.getInstance().addListener(orderListener);
        // The listener is registered before the refresh, so the update this refresh produces
        // reaches it.
        OrderManager.getInstance().refreshOrders();
        updateEmptyState();
    }

    /**
     * 刷新视图
     */
    private void updateEmptyState() {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Zero items shows the hint and hides the list; INVISIBLE keeps the list's space
                // in the layout.
                if (orderAdapter.getItemCount() == 0) {
                    emptyHintView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyHintView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * 绑定视图
     */
    private void initViews() {
        titleView = findViewById(R.id.titleView);
        titleView.showBackButton();
        titleView.setTitle(R.string.my_order);

        emptyHintView = findViewById(R.id.txv_empty_hint);

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        initViews();
        initList();
    }

    @Override
    protected void onDestroy() {
        OrderManager.getInstance().removeListener(orderListener);
        super.onDestroy();
    }
}
