package com.zaltatro.common.skinpro.engine;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.zaltatro.common.skinpro.entity.SkinColorType;

/**
 * Stand-in for the host app's skin engine, with its default skin.
 */
public class SkinEngine {
    private static final SkinEngine INSTANCE = new SkinEngine();
    private static final int DEFAULT_PRIMARY = 0xFF2D9CDB;

    public static SkinEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Tints a drawable with the colour.
     */
    public static ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public int getColor(SkinColorType type) {
        return DEFAULT_PRIMARY;
    }
}
