package com.zaltatro.android.support.dexfail;

import android.content.Context;
import android.os.Build;

import com.zaltatro.common.app.KGCommonApplication;

/**
 * Stand-in for the host app's client-info source.
 */
public class DexFailHelper {
    /**
     * The host package, device model and Android version.
     */
    public static String getInfo() {
        Context context = KGCommonApplication.getContext();
        return context.getPackageName() + ";" + Build.MODEL + ";" + Build.VERSION.SDK_INT;
    }
}
