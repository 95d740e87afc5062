/*
 * Shows the paid orders from OrderManager in a three-column grid, with an empty hint when there
 * are none. A listener is registered with the shared OrderManager in onCreate and removed in
 * onDestroy, so the manager stops calling into this page once it is gone. If no paid orders are
 * available at start, the page asks for a refresh and keeps the empty hint visible until the
 * listener delivers data.
 */
package com.albeno.zjzmlp.page;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.albeno.zjzmlp.R;
import com.albeno.zjzmlp.adapter.OrderListAdapter;
import com.albeno.zjzmlp.app.BaseActivity;
import com.albeno.zjzmlp.manager.OrderManager;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.ui.TitleView;
import com.albeno.zjzmlp.util.MainThreadExecutor;

import java.util.List;

/**
 * 我的图片
 */
public class MyPicActivity extends BaseActivity {

    private TitleView titleView;
    private RecyclerView recyclerView;
    private OrderListAdapter orderAdapter;
    private View emptyHintView;

    /**
     * Kept in a field so that onDestroy removes the same instance that was added.
     */
    private OrderManager.OrderListListener orderListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_pic);
        // initViews must run first, because loadOrders uses emptyHintView and orderAdapter.
        initViews();
        loadOrders();
    }

    private void loadOrders() {
        orderListener = new OrderManager.OrderListListener() {
            @Override
            public void onOrdersUpdated(List<OrderInfo> orders) {
                // OrderManager calls this on OkHttp's thread; the views change on the main thread.
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                // Reads getPayedOrders again instead of using the orders argument, so only paid
                // orders are shown.
                List<OrderInfo> orderList = OrderManager.getInstance().getPayedOrders();
                if (orderList.size() == 0) {
                    emptyHintView.setVisibility(View.VISIBLE);
                } else {
                    emptyHintView.setVisibility(View.GONE);
                }

                orderAdapter.setOrders(orderList);
                    }
                });
            }
        };
        // The listener is added before the refresh below is requested, so the refresh result is
        // delivered to this page.
        OrderManager.getInstance().addListener(orderListener);
        List<OrderInfo> orderList = OrderManager.getInstance().getPayedOrders();
        if (orderList.size() == 0) {
            OrderManager.getInstance().refreshOrders();
            emptyHintView.setVisibility(View.VISIBLE);
        } else {
            orderAdapter.setOrders(orderList);
            emptyHintView.setVisibility(View.GONE);
        }

    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        titleView = findViewById(R.id.titleView);

        titleView.setTitle("");

        // Three columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        orderAdapter = new OrderListAdapter(this);
        recyclerView.setAdapter(orderAdapter);

        emptyHintView = findViewById(R.id.ll_empty_hint);
    }

    @Override
    public void onDestroy() {
        // Removes the listener before the activity's teardown in super.
        OrderManager.getInstance().removeListener(orderListener);
        super.onDestroy();
    }
}
