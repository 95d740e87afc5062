/*
 * Keeps a process-wide cache of ID-photo format items, loaded from the local database and
 * refreshed from a server endpoint. The single instance is built lazily. Its constructor loads
 * stored items, posts them to the LiveData on the main thread, and checks whether today's refresh
 * has already succeeded, but only when stored items exist. fetchFromServer runs asynchronously
 * through the HTTP client: it replaces the in-memory list under the instance lock, posts it,
 * rewrites the database rows and records the success day in the key-value store. findById and
 * getFormats read that same list under the lock.
 */
package com.albeno.zjzmlp.vm;

import android.arch.lifecycle.MutableLiveData;
import android.text.TextUtils;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import com.albeno.zjzmlp.db.DatabaseHolder;
import com.albeno.zjzmlp.db.KeyValueStore;
import com.albeno.zjzmlp.net.HttpClient;
import com.albeno.zjzmlp.util.DateUtils;
import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.util.MainThreadExecutor;
import com.albeno.zjzmlp.model.IDPhotoItem;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class PhotoFormatViewModel {
    private static final String TAG = "PhotoFormatVM_";
    /**
     * Marked volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile PhotoFormatViewModel instance;
    private MutableLiveData<List<IDPhotoItem>> formatsLiveData;
    /**
     * Its contents are replaced in place rather than the field being reassigned, so the LiveData
     * value and this field refer to the same list object.
     */
    private List<IDPhotoItem> formats;

    public static PhotoFormatViewModel getInstance() {
        if (instance == null) {
            synchronized (PhotoFormatViewModel.class) {
                if (instance == null) {
                    instance = new PhotoFormatViewModel();
                }
            }
        }
        return instance;
    }

    private PhotoFormatViewModel() {
        formatsLiveData = new MutableLiveData<>();
        formats = new ArrayList<>();
        // The database read runs during construction, so the first getInstance call waits on it. A
        // null or empty result leaves formats empty and skips the daily check entirely.
        List<IDPhotoItem> items = DatabaseHolder.getDatabase().getIdPhotoItemDao().getAll();
        if (items != null && items.size() != 0) {
            Logger.debug(TAG, "DB item size =" + items.size());
            formats.clear();
            formats.addAll(items);

            // setValue must be called on the main thread, so the update goes through the
            // main-thread executor.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    formatsLiveData.setValue(formats);
                }
            });
            checkDailyUpdate();
        } else {
            Logger.debug(TAG, "DB is empty");
        }
    }

    private void checkDailyUpdate() {
        String today = DateUtils.getToday();
        String lastSuccDay = KeyValueStore.getInstance().getString("KEY_LAST_GET_PHOTO_FORMAT_SUCC_DAY");
        // Days are compared as strings: if the stored day equals today's string, no request is
        // sent. A missing key does not match today, so it triggers a fetch.
        if (TextUtils.equals(today, lastSuccDay)) {
            Logger.debug(TAG, "checkIfNeedGetFromServer: already update:" + today);
        } else {
            Logger.debug(TAG, "checkIfNeedGetFromServer: have not update:" + today + ", sending request!");
            fetchFromServer();
        }
    }


    synchronized public IDPhotoItem findById(String formatId) {
        IDPhotoItem foundItem = null;
        for (IDPhotoItem item : formats) {
            if (TextUtils.equals(formatId, item.id)) {
                foundItem = item;
                break;
            }
        }
        return foundItem;
    }

    public synchronized List<IDPhotoItem> getFormats() {
        // The fetch is asynchronous, so a call made while the list is empty still returns an empty
        // copy; the results arrive later through the LiveData.
        if (formats.size() == 0) {
            fetchFromServer();
        }
        // Returns a copy, so changes callers make to the result do not reach the shared list.
        return new ArrayList<>(formats);
    }

    public MutableLiveData<List<IDPhotoItem>> getFormatsLiveData() {
        return formatsLiveData;
    }

    public void fetchFromServer() {
        String url = "https://api.idphoto.example/api/photo/spec";
        HttpClient.getInstance().get(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.error(TAG, "onFailure:" + e);

            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // This runs on the HTTP callback thread. An exception thrown while reading or
                    // parsing the body is caught below, and the cache, the database and the
                    // success day stay as they were.
                    String rspString = response.body().string();
                    Logger.debug(TAG, "onResponse:" + rspString);
                    if (rspString != null) {
                        Type type = new TypeToken<List<IDPhotoItem>>() {
                        }.getType();
                        List<IDPhotoItem> itemList = new Gson().fromJson(rspString, type);
                        // A null or empty array counts as a failure: the cached list is kept and
                        // no success day is recorded, so the next daily check sends the request
                        // again.
                        if (itemList != null && itemList.size() > 0) {
                            synchronized (PhotoFormatViewModel.this) {
                                formats.clear();
                                formats.addAll(itemList);
                            }
                            MainThreadExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    formatsLiveData.setValue(formats);

                                }
                            });
                            // save to db.
                            List<IDPhotoItem> old = DatabaseHolder.getDatabase().getIdPhotoItemDao().getAll();
                            // Old rows are deleted before the new list is inserted, so the table
                            // holds only the latest response. The success day is written only
                            // after both calls return.
                            DatabaseHolder.getDatabase().getIdPhotoItemDao().delete(old);
                            DatabaseHolder.getDatabase().getIdPhotoItemDao().insert(itemList);
                            KeyValueStore.getInstance().putString("KEY_LAST_GET_PHOTO_FORMAT_SUCC_DAY", DateUtils.getToday());
                        } else {
                            Logger.error(TAG, "onResponse: is empty");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
    }


}
