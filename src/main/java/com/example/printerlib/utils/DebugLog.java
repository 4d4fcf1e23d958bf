/*
 * Writes debug-level Logcat messages under one fixed tag.
 */
package com.example.printerlib.utils;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "HiPrinter";

    public static void LogD(String msg) {
        Log.d(TAG, msg);
    }
}
