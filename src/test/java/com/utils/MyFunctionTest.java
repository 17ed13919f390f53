/*
 * Checks MyFunction.keyboard against the soft-input state that Robolectric reports. True must show
 * the keyboard, and false must hide it, including when it is already hidden.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyFunctionTest {
    @Test
    public void keyboardShowsOnTrueAndOnlyHidesOnFalse() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // False while nothing is showing must not open the keyboard.
        MyFunction.keyboard(activity, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        MyFunction.keyboard(activity, true);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        MyFunction.keyboard(activity, false);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
