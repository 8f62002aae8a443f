package com.zaltatro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for the host app's loading spinner.
 */
public class CommonLoadingView extends ProgressBar {
    public CommonLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
