/*
 * Shows or hides the on-screen keyboard for a given context.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class MyFunction {

    /**
     * With show true the soft input is toggled, so it closes if it is already open. Hiding needs
     * the decor view's window token, so it does nothing unless context is an Activity.
     */
    public static void keyboard(Context context, boolean show) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show)
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        else if (context instanceof Activity)
            imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }
}
