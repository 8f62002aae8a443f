package com.zaltatro.datashow;

import android.app.Activity;
import android.view.View;

/**
 * What the host app calls on the plug-in.
 */
public interface DataShow {
    void initInstance();

    void updateActivity(Activity act);

    void clearForgrounds(View view);
}
