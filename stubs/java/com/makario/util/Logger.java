/*
 * Stand-in for the com.makario.util logging helper, which no registry serves here:
 * it hands each message on to android.util.Log.
 */
package com.makario.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
