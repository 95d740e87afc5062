/*
 * Stores the latest accepted update info and reports it to one listener; hasUpdate and
 * isForceUpdate read the stored value.
 */
package com.albeno.zjzmlp.manager;

import android.text.TextUtils;

import com.albeno.zjzmlp.util.Logger;
import com.albeno.zjzmlp.model.UpdateInfo;

/**
 * App升级版本管理器，这里管理所有和版本升级有关的状态，比如目前是否存在需要升级的版本。
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager_";

    private UpdateManager(){}

    private static volatile UpdateManager instance;

    public static UpdateManager getInstance(){
        if(instance == null){
            synchronized (UpdateManager.class){
                if(instance == null){
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }

    /**
     * 收到有效更新信息时的回调
     */
     public interface UpdateListener{
         public void onUpdateAvailable(UpdateInfo info);
     }

    /**
     * A single listener: setting a new one replaces the old one, and null stops notifications. It
     * is not called for info accepted before it was set.
     */
    private UpdateListener listener;

    public void setUpdateListener(UpdateListener listener){
        this.listener = listener;
    }

    public void onUpdateInfoReceived(UpdateInfo info){
        Logger.d(TAG,">onGetUpdateInfoSucc "+info);

        // Rejected info is only logged, and any earlier accepted info is kept.
        if(info == null || TextUtils.isEmpty(info.updateInfo)){
            Logger.e(TAG,">onGetUpdateInfoSucc 更新数据无效");
        }else{
            updateInfo = info;
            if(listener != null){
                listener.onUpdateAvailable(updateInfo);
            }
        }
    }

    private UpdateInfo updateInfo ;

    /**
     * 是否有可以更新的版本
     * @return true可以更新，否则不可以更新
     */
    public boolean hasUpdate(){
        return !(updateInfo == null || TextUtils.isEmpty(updateInfo.updateInfo)) ;
    }

    /**
     * 是否一定要求更新
     * @return true 要求必须更新，false不必更新
     */
    public boolean isForceUpdate(){
        // Forced only when updateMode equals 1; false while nothing has been accepted.
        return updateInfo != null ? updateInfo.updateMode == 1 : false;
    }


    public UpdateInfo getUpdateInfo(){
        return updateInfo;
    }
}
