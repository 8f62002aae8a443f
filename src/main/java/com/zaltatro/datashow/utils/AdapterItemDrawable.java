/*
 * Draws a bitmap over one list row and stops drawing it once the row's view stands for a different
 * adapter position; the drawing itself is done by OffsetBitmapDrawable.
 */
package com.zaltatro.datashow.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * adapter的行会被复用, AdapterItemDrawable把背景和对应的某一行绑定起来,
 * 复用时根据view行号判断要不要绘制,
 *
 */
class AdapterItemDrawable extends OffsetBitmapDrawable {

    private ViewGroup parent;
    private View target;
    private int position;

    public AdapterItemDrawable(Resources resources, Bitmap bitmap, ViewGroup parent, View target, int position) {
        super(resources, bitmap);
        this.parent = parent;
        this.target = target;
        this.position = position;
    }

    @Override
    public void draw(Canvas canvas) {
        if (parent instanceof AdapterView<?>) {
            // getPositionForView gives the row's current adapter position. A drawable built for
            // item 3 whose view is reused for item 10 gets 10, so it draws nothing.
            if (((AdapterView<?>) parent).getPositionForView(target) == position) {
                super.draw(canvas);
            }
        } else {
            super.draw(canvas);
        }
    }

}
