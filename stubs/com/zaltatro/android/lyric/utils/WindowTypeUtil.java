package com.zaltatro.android.lyric.utils;

import android.os.Build;

/**
 * Stand-in for the host app's window-type helper.
 */
public class WindowTypeUtil {
    /**
     * Apps may no longer add TYPE_TOAST windows from Android 7.1.
     */
    public static boolean isToastTypeUnsupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }
}
