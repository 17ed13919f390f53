/*
 * Starts the given parameterless AsyncTask through its execute() call.
 */
package com.utils;

import android.os.AsyncTask;

public class MyAsync {

    public static void callAsync(AsyncTask<Void, Void, Void> task) {
        task.execute();
    }
}
