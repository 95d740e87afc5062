// Stand-in for com.tencent.mmkv.MMKV (Tencent's key-value store): the served MMKV's native
// libraries run on devices only, so this keeps MMKV's names and hands the work to SharedPreferences.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * A key-value store under MMKV's names, kept in the SharedPreferences file "mmkv.default".
 * Missing keys decode as MMKV's do: false, 0 and null.
 */
public class MMKV {

    private static Context appContext;

    private final SharedPreferences prefs;

    private MMKV(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Must run before {@link #defaultMMKV()}.
     *
     * @return the root folder of the store.
     */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext();
        // Only reported: the data goes to SharedPreferences' own file and never into this folder,
        // where MMKV keeps its files.
        return new File(appContext.getFilesDir(), "mmkv").getAbsolutePath();
    }

    public static MMKV defaultMMKV() {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        return new MMKV(appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
    }

    public boolean encode(String key, int value) {
        // commit writes to disk before returning, unlike MMKV's memory-mapped writes.
        return prefs.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean encode(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    public boolean decodeBool(String key) {
        return prefs.getBoolean(key, false);
    }

    public int decodeInt(String key) {
        return prefs.getInt(key, 0);
    }

    public String decodeString(String key) {
        return prefs.getString(key, null);
    }
}
