/*
 * Test helper that searches the window manager's added views from newest to oldest for an attached
 * view with the given id. It returns the first match, or null.
 */
package com.albeno.zjzmlp;

import android.app.Activity;
import android.view.View;

import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Finds a view in the topmost shown PopupWindow (the app's dialogs) that has it. */
public class Popups {
    public static View find(Activity activity, int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Walking from the end finds the topmost window first. The loop stops above index 0, so
        // the first window added is never searched.
        for (int i = windows.size() - 1; i > 0; i--) {
            View view = windows.get(i).findViewById(id);
            // A view that has the id but is detached does not count.
            if (view != null && view.isAttachedToWindow()) {
                return view;
            }
        }
        return null;
    }
}
