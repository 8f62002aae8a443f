package com.zaltatro.android.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.zaltatro.common.app.KGCommonApplication;

import java.util.List;

/**
 * Stand-in for the host app's system helper: is the host's process in the foreground.
 */
public class KGSystemUtil {
    public static boolean isAppOnForeground() {
        Context context = KGCommonApplication.getContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
