package com.zaltatro.android.common.widget.infiniteloopvp;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the host app's banner pager: each page counts as clickable.
 */
public class AutoRunViewPager extends FrameLayout {
    public AutoRunViewPager(Context context) {
        super(context);
    }
}
