package com.zaltatro.common.utils;

import android.content.Context;

/**
 * Stand-in for the host app's display helper: dp to pixels by the screen density.
 */
public class DisplayUtil {
    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }
}
