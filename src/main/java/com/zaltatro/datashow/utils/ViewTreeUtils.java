/*
 * Helpers for reaching the process's windows: one decides whether overlays may be drawn, the other
 * copies the root views of all windows through reflection.
 */
package com.zaltatro.datashow.utils;

import android.content.Context;
import android.view.View;

import com.zaltatro.android.lyric.utils.FloatWindowUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.SystemUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewTreeUtils {

    public static boolean hasOverlayPermission(Context context) {
        // Overlay drawing counts as allowed when FloatWindowUtil reports that no permission is
        // required; otherwise SystemUtil decides.
        return !FloatWindowUtil.requiresOverlayPermission() || SystemUtil.canDrawOverlays(context);
    }

    /**
     * The root views of all windows of this process, read from WindowManagerGlobal; null when
     * they cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<View> getWindowViews() {
        try {
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Object global = globalClass.getMethod("getInstance").invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Field lockField = globalClass.getDeclaredField("mLock");
            lockField.setAccessible(true);
            // The list is copied while holding the window manager's own lock object, so the caller
            // gets a snapshot that later window changes cannot alter under it.
            synchronized (lockField.get(global)) {
                return new ArrayList<>((List<View>) viewsField.get(global));
            }
        } catch (Exception e) {
            LogUtil.printException("lzm", e);
            return null;
        }
    }
}
