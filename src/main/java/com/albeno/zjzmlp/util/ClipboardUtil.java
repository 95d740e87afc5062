package com.albeno.zjzmlp.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.albeno.zjzmlp.app.IDPhotoApp;

public class ClipboardUtil {

    private ClipboardUtil() {
    }

    /**
     * Puts the text on the system clipboard as plain text.
     */
    public static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) IDPhotoApp.instance.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
