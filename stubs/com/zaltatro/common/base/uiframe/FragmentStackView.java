package com.zaltatro.common.base.uiframe;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the host app's fragment stack: its last child is the page on top.
 */
public class FragmentStackView extends FrameLayout {
    public FragmentStackView(Context context) {
        super(context);
    }
}
