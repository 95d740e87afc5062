/*
 * Shows short toasts from any thread by posting the Toast call to MainThreadExecutor. The
 * one-argument form uses the application instance as its context.
 */
package com.albeno.zjzmlp.util;

import android.content.Context;
import android.widget.Toast;

import com.albeno.zjzmlp.app.IDPhotoApp;

/**
 * Shows a short toast on the main thread, whichever thread asks.
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void show(String text) {
        show(IDPhotoApp.instance, text);
    }

    /**
     * context and text are final so the posted Runnable can capture them. The toast appears when
     * MainThreadExecutor runs the Runnable.
     */
    public static void show(final Context context, final String text) {
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
