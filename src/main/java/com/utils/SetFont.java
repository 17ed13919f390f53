/*
 * Loads a Typeface from an app asset path such as fLato or fGuj, creating a new Typeface on each
 * call.
 */
package com.utils;

import android.content.Context;
import android.graphics.Typeface;

public class SetFont {

    public static final String fLato  = "fonts/lato_regular.ttf";
    public static final String fGuj  = "fonts/guj.ttf";

    public static Typeface myFont(Context context,String Font) {
        return Typeface.createFromAsset(context.getAssets(), Font);
    }
}
