package com.zaltatro.common.app;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the host app's Application, which hands the plug-in its context.
 */
public class KGCommonApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppPackageName() {
        return context.getPackageName();
    }
}
