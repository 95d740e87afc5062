/*
 * Caches the user's orders fetched through OrderApi and pushes each successful refresh to
 * registered listeners. The first getInstance triggers refreshOrders. A parsed response replaces
 * the whole list, and notifyListeners then hands every live listener its own copy. Listeners are
 * held weakly, and registering, removing and notifying all share the object's lock. getPayedOrders
 * and getDownloadOrders filter the current list into new lists.
 */
package com.albeno.zjzmlp.manager;

import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.ToastUtil;
import com.albeno.zjzmlp.model.OrderInfo;
import com.albeno.zjzmlp.vm.OrderApi;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * 用户订单，这里负责用户订单相关信息的维护和管理。
 */
public class OrderManager {

    private static final String TAG = "OrderManager_";

    private OrderManager(){
        refreshOrders();
    }

    private static volatile OrderManager instance;
    public static OrderManager getInstance(){
        if(instance == null){
            synchronized(OrderManager.class){
                if(instance == null){
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    /**
     * 用户的订单数据都在这里存储
     */
    private List<OrderInfo> orders  = new CopyOnWriteArrayList<>();

    public interface OrderListListener{
        void onOrdersUpdated(List<OrderInfo> orders);
    }

    /**
     * Weak references let an otherwise unreachable listener be collected; cleared entries stay in
     * the list and are skipped.
     */
    private List<WeakReference<OrderListListener>> listeners = new ArrayList<>();

    private synchronized void notifyListeners(){
        for(WeakReference<OrderListListener> listenerWeakReference : listeners){
            OrderListListener listener = listenerWeakReference.get();
            if(listener != null){
                try{
                    // Each listener gets a fresh copy, so it cannot alter the cache or another
                    // listener's list; any Throwable it throws is swallowed so the remaining
                    // listeners are still called.
                    listener.onOrdersUpdated(new ArrayList<>(this.orders));
                }catch (Throwable tx){}
            }
        }
    }

    public synchronized void addListener(OrderListListener listener){
        // A listener already registered, compared by identity, is not added a second time.
        for(WeakReference<OrderListListener> wr : listeners){
            OrderListListener rl = wr.get();
            if(rl == listener){
                return;
            }
        }
        listeners.add(new WeakReference<OrderListListener>(listener));
    }

    public List<OrderInfo> getOrders() {
        return new ArrayList<>(orders);
    }

    public synchronized void removeListener(OrderListListener listener){
        // Edits a copy and swaps it in, because removing from listeners while iterating it with
        // for-each would throw ConcurrentModificationException.
        List<WeakReference<OrderListListener>> tmp = new ArrayList<>();
        tmp.addAll(listeners);
        for(WeakReference<OrderListListener> wr : listeners){
            OrderListListener rl = wr.get();
            if(rl == listener){
                tmp.remove(wr);
            }
        }
        listeners.clear();
        listeners.addAll(tmp);
    }


    /**
     * 获取所有已支付的订单，这里获取的列表不会是当前orders的引用
     */
    public List<OrderInfo> getPayedOrders(){
        List<OrderInfo> payedOrders = new ArrayList<>();
        for(OrderInfo orderInfo : this.orders){
            if(orderInfo.isPayed()){
                // The result list is new, but it holds the same OrderInfo objects as the cache.
                payedOrders.add(orderInfo);
            }
        }
        Logger.d(TAG,"<getPayedOrders>"+payedOrders);
        return payedOrders;
    }

    /**
     * 获取下载订单列表
     */
    public List<OrderInfo> getDownloadOrders(){
        List<OrderInfo> downloadOrders = new ArrayList<>();
        for(OrderInfo orderInfo : this.orders){
            if(orderInfo.isDownloadOrder()){
                downloadOrders.add(orderInfo);
            }
        }
        Logger.d(TAG,"<getPayedOrders>"+downloadOrders);
        return downloadOrders;
    }


    /**
     * 刷新订单列表，从服务器获取订单列表，数据准备好后通知所有监听器
     */
    public void refreshOrders(){
        Callback opCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG,"<refreshOrderListFromServer><onFailure> "+e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                // An empty body only shows a toast; the cached orders and the listeners are left
                // as they were.
                if(TextUtils.isEmpty(body)){
                    ToastUtil.show("未查询到订单信息！");
                }else{
                    Logger.d(TAG,"<refreshOrderListFromServer> jsonArray"+body);

                    Gson gson = new Gson();
                    List<OrderInfo> orderInfos = null;
                    try{
                        // A body that is not a JSON array of orders throws and is logged; a body
                        // of [] parses to an empty list, which clears the cache and notifies
                        // listeners with no orders.
                        orderInfos = gson.fromJson(body,
                                new TypeToken<List<OrderInfo>>(){}.getType());
                    }catch (Exception ex){
                        Logger.e(TAG,ex.getMessage());
                    }
                    if(orderInfos == null) {
                        Logger.e(TAG,"<refreshOrderListFromServer>  orderInfos is empty");
                    }else{
                        // Only a successful parse replaces the cache and notifies, on whatever
                        // thread delivers this callback.
                        OrderManager.this.orders.clear();
                        OrderManager.this.orders.addAll(orderInfos);
                        OrderManager.this.notifyListeners();
                    }
                }
            }
        };

        OrderApi.getInstance().getOrders(opCallback);
    }
}
