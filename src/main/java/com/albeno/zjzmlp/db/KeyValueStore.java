package com.albeno.zjzmlp.db;

import com.tencent.mmkv.MMKV;
import com.albeno.zjzmlp.app.IDPhotoApp;

/**
 * 简单键值对存储工具类，底层基于mmkv。
 */
public class KeyValueStore {

    private MMKV mmkv;

    /**
     * MMKV.a(IDPhotoApp.instance) runs before MMKV.a(). This is the only constructor, so mmkv is
     * never obtained without that first call.
     */
    private KeyValueStore() {
        MMKV.a(IDPhotoApp.instance);
        mmkv = MMKV.a();
    }

    private static volatile KeyValueStore instance;
    /**
     * Volatile plus double-checked locking creates a single store even when first called from
     * several threads.
     */
    public static KeyValueStore getInstance(){
        if(instance == null){
            synchronized (KeyValueStore.class){
                if(instance == null){
                    instance = new KeyValueStore();
                }
            }
        }
        return instance;
    }

    /**
     * 保存int类型的数据
     */
    public void putInt(String key,int value){
        mmkv.a(key,value);
    }
    public void putString(String key,String value){
        mmkv.a(key,value);
    }

    public void putBoolean(String key,boolean value){
        mmkv.a(key,value);
    }

    public boolean getBoolean(String key) {
        return mmkv.a(key);
    }

    public int getInt(String key){
        return mmkv.b(key);
    }
    public String getString(String key){
        return mmkv.c(key);
    }



}
