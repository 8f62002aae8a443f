package com.zaltatro.android.common.widget;

import android.content.Context;
import android.widget.ImageView;

/**
 * Stand-in for the host app's clickable animated image.
 */
public class ScaleAnimatorImageView extends ImageView {
    public ScaleAnimatorImageView(Context context) {
        super(context);
    }
}
