package com.utils;

import android.content.Context;
import android.content.Intent;

public class MyIntent {

    /** Starts the activity cls; the caller stays open unless it finishes itself. */
    public static void Goto(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }
}
