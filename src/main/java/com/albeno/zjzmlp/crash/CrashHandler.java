/*
 * Process-wide uncaught-exception handler: the lazily created singleton installs itself as the
 * default handler when it is constructed and keeps the previous handler. On a crash it shows a
 * toast from a fresh thread, waits three seconds so the toast can appear, then kills the process.
 */
package com.albeno.zjzmlp.crash;

import android.os.Looper;
import android.widget.Toast;

import com.albeno.zjzmlp.app.IDPhotoApp;
import com.albeno.zjzmlp.util.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CrashHandler instance;

    public static CrashHandler getInstance(){
        if(instance==null){
            synchronized (CrashHandler.class){
                if(instance==null){
                    instance=new CrashHandler();
                }
            }
        }
        return instance;
    }

    Thread.UncaughtExceptionHandler defaultHandler;
    private CrashHandler(){
        registerHandler();
    }

    private boolean handleException(Throwable throwable){
        if(throwable==null){
            return false;
        }

        // The crashing thread may be the main thread, whose loop has stopped, so the toast needs a
        // new thread that prepares and runs its own Looper.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(IDPhotoApp.instance, "程序出现异常，即将退出～", Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    private void registerHandler(){
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // handleException returns false only for a null throwable, so the previous handler is
        // called only then; every real exception ends in the kill below.
        if(!handleException(throwable)&&defaultHandler!=null){
            defaultHandler.uncaughtException(thread,throwable);
            return;
        }else{
            //如果阻止了系统或者Ｂugly的回调，我们自行处理挂死，自杀。
            try{
                Thread.sleep(3000);
            }catch(InterruptedException e){
                Logger.log("UncaughtException_", "error : "+e.getMessage());
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }

    }
}
