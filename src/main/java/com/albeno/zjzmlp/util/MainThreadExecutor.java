package com.albeno.zjzmlp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Runs work on the main Looper.
 */
public class MainThreadExecutor implements Executor {
    private static volatile MainThreadExecutor instance;

    private final Handler handler;

    private MainThreadExecutor() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static MainThreadExecutor getInstance() {
        if (instance == null) {
            synchronized (MainThreadExecutor.class) {
                if (instance == null) {
                    instance = new MainThreadExecutor();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the task at once when called on the main thread, otherwise queues it there.
     */
    @Override
    public void execute(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Always queues the task, even when called on the main thread.
     */
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }
}
