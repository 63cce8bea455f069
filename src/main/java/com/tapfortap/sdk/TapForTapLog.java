package com.tapfortap.sdk;

import android.util.Log;

/**
 * The SDK's log, written to the Android log under the caller's tag.
 */
class TapForTapLog {

    /**
     * Each level goes straight to android.util.Log with the caller's arguments; nothing is
     * filtered here.
     */
    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void d(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
    }

    static void w(String tag, String message) {
        Log.w(tag, message);
    }

    static void e(String tag, String message) {
        Log.e(tag, message);
    }

    static void e(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }
}
