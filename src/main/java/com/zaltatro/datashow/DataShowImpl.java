/*
 * Forwards each DataShow call to the matching static method on FABRefresh and holds no state of
 * its own; initInstance passes the application-wide context from KGCommonApplication rather than
 * an activity.
 */
package com.zaltatro.datashow;

import android.app.Activity;
import android.view.View;

import com.zaltatro.android.common.entity.INotObfuscateEntity;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;

public class DataShowImpl implements INotObfuscateEntity, DataShow {
    @Override
    public void initInstance() {
        FABRefresh.initInstance(KGCommonApplication.getContext());
    }

    @Override
    public void updateActivity(Activity act) {
        FABRefresh.updateActivity(act);
    }

    @Override
    public void clearForgrounds(View view) {
        FABRefresh.clearForgrounds(view);
    }
}
