package com.zaltatro.common.utils;

import android.util.Log;

/**
 * Stand-in for the host app's logger: writes to android.util.Log.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void log(String tag, Throwable e) {
        Log.e(tag, "", e);
    }

    public static void logError(String tag, Throwable e) {
        Log.e(tag, "", e);
    }

    public static void logException(String tag, Throwable e) {
        Log.w(tag, "", e);
    }

    public static void printException(String tag, Throwable e) {
        Log.w(tag, "", e);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
