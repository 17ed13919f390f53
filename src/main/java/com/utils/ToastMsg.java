package com.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class ToastMsg {

    /** Shows msg as a Toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    public static void mToastMsg(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }

    /** Shows msg as a Snackbar at the bottom of the screen that holds view. */
    public static void mSnakMsg(View view, String msg, int duration) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }
}
