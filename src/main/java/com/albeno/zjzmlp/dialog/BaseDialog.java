/*
 * Base for full-screen popup dialogs: the constructor inflates the subclass layout, lets the
 * subclass bind views in initViews, and wraps the layout in a focusable PopupWindow that fills the
 * parent. show applies an optional animation style and displays the popup.
 */
package com.albeno.zjzmlp.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.albeno.zjzmlp.util.AppStartup;
import com.albeno.zjzmlp.util.Logger;

public abstract class BaseDialog {
    protected PopupWindow popupWindow;
    private View contentView;
    public View.OnClickListener confirmListener;

    public BaseDialog(Context context, int layoutResId) {
        contentView = LayoutInflater.from(context).inflate(layoutResId, null, false);
        // initViews runs before popupWindow exists and before subclass field initializers, so it
        // may use popupWindow only inside listeners, and subclass fields set there must have no
        // initializer.
        initViews(contentView);
        popupWindow = new PopupWindow(contentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
    }

    protected abstract void initViews(View contentView);

    public void show() {
        int animStyle = getAnimStyle();
        if(animStyle!=-1){
            popupWindow.setAnimationStyle(animStyle);
        }
        popupWindow.setTouchable(true);
        try {
            popupWindow.showAsDropDown(contentView,0,0);
        }catch (Throwable throwable){
            Logger.log("BaseDialog_",throwable.getMessage());
        }
    }

    public void dismiss(){
        popupWindow.dismiss();
    }

    protected int getAnimStyle(){
        return -1;
    }

    public void adjustHeight(){
        popupWindow.setHeight(AppStartup.getScreenHeight());
    }
}
