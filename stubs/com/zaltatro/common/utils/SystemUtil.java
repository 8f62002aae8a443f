package com.zaltatro.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;

/**
 * Stand-in for the host app's system helper.
 */
public class SystemUtil {
    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
