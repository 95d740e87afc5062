/*
 * Lazily creates one MMKV-backed store for the app and exposes typed put and get calls by key on
 * MMKV's default instance.
 */
package com.albeno.zjzmlp.db;

import com.tencent.mmkv.MMKV;
import com.albeno.zjzmlp.app.IDPhotoApp;

/**
 * 简单键值对存储工具类，底层基于mmkv。
 */
public class KeyValueStore {

    private MMKV mmkv;

    /**
     * MMKV.initialize(IDPhotoApp.instance) runs before MMKV.defaultMMKV(). This is the only
     * constructor, so mmkv is never obtained without that first call.
     */
    private KeyValueStore() {
        MMKV.initialize(IDPhotoApp.instance);
        mmkv = MMKV.defaultMMKV();
    }

    private static volatile KeyValueStore instance;
    /**
     * Double-checked locking on the volatile instance makes the constructor, and with it
     * MMKV.initialize, run once even when first calls happen concurrently.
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
        mmkv.encode(key,value);
    }
    public void putString(String key,String value){
        mmkv.encode(key,value);
    }

    public void putBoolean(String key,boolean value){
        mmkv.encode(key,value);
    }

    public boolean getBoolean(String key) {
        // Absent keys read as MMKV's defaults: false here, 0 for getInt and null for getString.
        return mmkv.decodeBool(key);
    }

    public int getInt(String key){
        return mmkv.decodeInt(key);
    }
    public String getString(String key){
        return mmkv.decodeString(key);
    }



}
