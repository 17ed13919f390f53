/*
 * Resolves a color resource against the given context's current theme.
 */
package com.utils;

import android.content.Context;

public class GetResources {

    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId, context.getTheme());
    }
}
