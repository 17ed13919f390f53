/*
 * Sets the status bar color of an activity's or a dialog's window; both public overloads resolve
 * the color resource and pass it to the private one.
 */
package com.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

public class SetStatusBar {

    public static void set(Activity activity, int colorId) {
        set(activity.getWindow(), GetResources.getColor(activity, colorId));
    }

    public static void set(Dialog dialog, int colorId) {
        set(dialog.getWindow(), GetResources.getColor(dialog.getContext(), colorId));
    }

    private static void set(Window window, int color) {
        if (window == null) {
            return;
        }
        // The status bar color only shows when translucency is off and the window draws the system
        // bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
