/*
 * Draws its bitmap shifted by an offset: the setters store the offset, and draw translates the
 * canvas by it before the ordinary bitmap drawing.
 */
package com.zaltatro.datashow.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawn shifted by an offset inside the view it lies on.
 */
class OffsetBitmapDrawable extends BitmapDrawable {
    private int offsetX;
    private int offsetY;

    public OffsetBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore bracket the translate so the shift does not carry over into later
        // drawing on the same canvas.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        super.draw(canvas);
        canvas.restore();
    }
}
