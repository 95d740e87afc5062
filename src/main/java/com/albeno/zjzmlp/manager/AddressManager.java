/*
 * Keeps the user's shipping addresses in memory and tracks one active address that survives
 * restarts through KeyValueStore. The constructor restores the active address from its stored
 * string and then asks UserApi for the user record. The response's address array is parsed,
 * filtered by isValid and swapped into the list. getActiveAddress falls back to the first valid
 * listed address when the active one is missing or invalid, and saving or clearing the active
 * address writes its string form back under the same key.
 */
package com.albeno.zjzmlp.manager;

import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.model.UserAddress;
import com.albeno.zjzmlp.vm.UserApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收货地址的管理工具类，提供用户地址管理的各种实用工具
 */
public class AddressManager {
    private static final String TAG = "AddressManager_";

    private static final String KEY_LAST_SELECTED_ADDRESS = "KEY_LAST_SELECTED_ADDRESS";

    /**
     * getActiveAddress treats a null value and an invalid one alike.
     */
    private UserAddress activeAddress;

    /**
     * 服务器上的地址数据
     */
    private List<UserAddress> addresses = new ArrayList<>();

    private AddressManager(){
        String lastSelectedAddressJSON = KeyValueStore.getInstance().
                                               getString(KEY_LAST_SELECTED_ADDRESS);
        activeAddress = UserAddress.fromJSONString(lastSelectedAddressJSON);
        // The list is filled only inside the response callback; on failure it keeps its current
        // contents.
        loadAddresses();
    }

    private static volatile AddressManager instance ;
    public static AddressManager getInstance(){
        if(instance == null){
            synchronized (AddressManager.class){
                if(instance == null){
                    instance = new AddressManager();
                }
            }
        }
        return instance;
    }

    public void saveActiveAddress(UserAddress address){
        // Invalid addresses are ignored, leaving both memory and storage unchanged.
        if(address.isValid()){
            activeAddress  = UserAddress.copy(address);
            Logger.d(TAG,"saveActiveAddress:"+address.toString());
            // The stored string is what the constructor later passes to
            // UserAddress.fromJSONString.
            KeyValueStore.getInstance().putString(KEY_LAST_SELECTED_ADDRESS,
                    activeAddress.toString());
        }
    }

    public void setAddresses(List<UserAddress> addresses){
        // A null list is ignored; an empty list clears the stored addresses.
        if(addresses != null){
            this.addresses.clear();
            this.addresses.addAll(addresses);
        }
    }

    public boolean clearActiveAddressIfMatches(String id){
        boolean result = false;
        // TextUtils.equals also matches when both ids are null. On a match the active address is
        // cleared in place and its cleared form is persisted, e.g. passing the active address's id
        // returns true, while any other id returns false and changes nothing.
        if(TextUtils.equals(id,activeAddress.addressId)){
            activeAddress.clear();
            KeyValueStore.getInstance().putString(KEY_LAST_SELECTED_ADDRESS,
                    activeAddress.toString());
            result = true;
        }
        return result ;
    }


    /**
     * 从服务器获取用户信息，随之获取到用户收货地址信息，然后加载到内存中
     */
    public void loadAddresses(){

        UserApi.getInstance().getUser(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {

                JSONObject json = null;
                // Any failure reading or parsing the body leaves json null, so nothing below runs
                // and the current list is kept.
                try{
                    json = new JSONObject(response.body().string());
                }catch (Exception ex){
                }

                Logger.d(TAG,"onResponse:"+json);

                if(json != null){
                    List<UserAddress> addresses = new ArrayList<>();
                    // optJSONArray returns null when the key is missing or is not an array; the
                    // empty list is then still passed to setAddresses and clears the current list.
                    JSONArray addrsArray = json.optJSONArray("address");
                    if(addrsArray != null){
                        int len = addrsArray.length();
                        for(int i = 0 ; i < len ; i ++){
                            try{
                                // An element that is not an object throws here and is skipped with
                                // an error log while the loop moves on; optString gives an empty
                                // string for missing keys, which isValid then judges.
                                JSONObject addressJSON = addrsArray.getJSONObject(i);
                                UserAddress address = new UserAddress();
                                address.addressId = addressJSON.optString("id");
                                address.province = addressJSON.optString("province");
                                address.city = addressJSON.optString("city");
                                address.area = addressJSON.optString("area");
                                address.street = addressJSON.optString("street");
                                address.name = addressJSON.optString("name");
                                address.tel = addressJSON.optString("tel");

                                if(address.isValid()){
                                    addresses.add(address);
                                }else{
                                    Logger.d(TAG,"onResponse address invalid:"+address);
                                }

                            }catch (JSONException jex){
                                Logger.e(TAG,"onResponse json parse error!");
                            }
                        }
                    }
                    AddressManager.getInstance().setAddresses(addresses);
                    Logger.d(TAG,"onResponse address list total size="+addresses.size());
                }
            }

        });

    }


    public UserAddress getActiveAddress(){
        // Picks the first valid listed address, saves it as active and persists it; if none
        // qualifies, the current value, possibly null, is returned unchanged.
        if(activeAddress == null || !activeAddress.isValid()){
            if(addresses != null){
                for(UserAddress address : addresses){
                    if(address.isValid()){
                        saveActiveAddress(address);
                        break ;
                    }
                }
            }
        }
        return activeAddress;
    }
}
