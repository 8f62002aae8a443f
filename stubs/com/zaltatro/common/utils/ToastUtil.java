package com.zaltatro.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Stand-in for the host app's toasts: shown on the main thread, whichever thread asks.
 */
public class ToastUtil {
    public static void show(final Context context, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(Context context, String msg) {
        show(context, msg);
    }

    public static void showFailToast(Context context, String msg) {
        show(context, msg);
    }
}
