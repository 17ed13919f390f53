/*
 * Writes messages to the Android log in pieces of at most maxLogSize characters, so long text is
 * split across entries instead of being cut off by logcat's per-entry limit. Each method applies
 * the same split at one log level.
 */
package com.utils;

import android.util.Log;

public class LogHelper {
    /**
     * Chunk length. It must be positive, since every method divides by it.
     */
    public static int maxLogSize = 1000;

    public static void v(String tag, String msg) {
        // Runs length/maxLogSize + 1 times. A 2500-character message gives chunks [0,1000),
        // [1000,2000) and [2000,2500). An exact multiple such as 2000 adds a final empty entry,
        // and an empty message logs one empty entry.
        for (int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            // Clamps the last chunk to the end of the message.
            end = end > msg.length() ? msg.length() : end;
            Log.v(tag, msg.substring(start, end));
        }
    }

    /**
     * Same split as v, written at debug level; i, w and e below differ only in their level.
     */
    public static void d(String tag, String msg) {
        for (int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            if (end > msg.length()) {
                end = msg.length();
            }
            Log.d(tag, msg.substring(start, end));
        }
    }
    public static void i(String tag, String msg) {
        for (int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            if (end > msg.length()) {
                end = msg.length();
            }
            Log.i(tag, msg.substring(start, end));
        }
    }
    public static void w(String tag, String msg) {
        for (int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            if (end > msg.length()) {
                end = msg.length();
            }
            Log.w(tag, msg.substring(start, end));
        }
    }

    public static void e(String tag, String msg) {
        for (int i = 0; i <= msg.length() / maxLogSize; i++) {
            int start = i * maxLogSize;
            int end = (i + 1) * maxLogSize;
            if (end > msg.length()) {
                end = msg.length();
            }
            Log.e(tag, msg.substring(start, end));
        }
    }
}
