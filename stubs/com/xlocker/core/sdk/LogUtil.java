/*
 * Stand-in for the lock-screen host app's SDK, which no registry serves: logging to Android's log.
 */
package com.xlocker.core.sdk;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
