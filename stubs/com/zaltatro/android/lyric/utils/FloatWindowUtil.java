package com.zaltatro.android.lyric.utils;

import android.os.Build;

/**
 * Stand-in for the host app's floating-window helper.
 */
public class FloatWindowUtil {
    /**
     * Floating windows need the user's overlay permission from Android 6.
     */
    public static boolean requiresOverlayPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
