/*
 * Looks up the newest image in the device's shared media store and returns its file path. One
 * query, sorted newest first, is read at its first row only. Any failure is logged and answered
 * with null.
 */
package com.albeno.zjzmlp.util;

import android.database.Cursor;
import android.provider.MediaStore;

import com.albeno.zjzmlp.app.IDPhotoApp;

/**
 * Finds the newest picture in the phone's gallery.
 */
public class RecentPhotoFinder {

    private RecentPhotoFinder() {
    }

    /**
     * The file path of the most recently added image, or null when there is none or the gallery
     * cannot be read.
     */
    public static String findLatest() {
        String path = null;
        Cursor cursor = null;
        try {
            cursor = IDPhotoApp.instance.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA},
                    null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // An empty gallery leaves moveToFirst false, so path stays null.
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            Logger.error("RecentPhotoFinder_", "findLatest:" + e.getMessage());
        } finally {
            // Closing in finally releases the cursor even when the read threw.
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
}
