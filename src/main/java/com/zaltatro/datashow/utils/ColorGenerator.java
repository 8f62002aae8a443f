/*
 * Gives each long key one semi-transparent, saturated color and caches it, so a key keeps its
 * color until reset clears the cache. A new color is drawn at random and kept only if it is not
 * close to the skin's primary color, the white background or any color already handed out. After
 * ten rejected draws, an unchecked random color is returned. reset also reloads the skin color;
 * until reset runs, skinColor stays 0.
 */
package com.zaltatro.datashow.utils;

import android.graphics.Color;

import com.zaltatro.common.skinpro.engine.SkinEngine;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ColorGenerator {

    private Map<Long, Integer> colorCache = new HashMap<>();
    private Random random = new Random();
    private int backgroundColor = Color.WHITE;
    private int skinColor;

    public int getColor(long key){
        if(colorCache.containsKey(key)){
            return colorCache.get(key);
        }

        int color = generateColor();
        colorCache.put(key, color);
        return color;
    }


    /**
     * 产生足够不同的颜色，当找不到足够不同的颜色时，则随机产生一个
     */
    private int generateColor(){
        int tryCount = 0;
        int maxTryCount = 10;
        // The loop makes at most ten draws; because tryCount is post-incremented, the logged count
        // runs from 1 to 10.
        while(tryCount++ < maxTryCount){
            int color = randomHsvColor();
            if(isDistinct(color)){
                LogUtil.debug("lzm", "gen color tried "+ tryCount+" times");
                return color;
            }
        }
        LogUtil.warn("lzm", "gen color unchecked");
        return randomHsvColor();
    }


    private boolean isDistinct(int color){
        if(isSimilar(color, skinColor) || isSimilar(color, backgroundColor))
            return false;
        for(int existedColor: colorCache.values()){
            if(isSimilar(color, existedColor))
                return false;
        }
        return true;
    }


    private int randomHsvColor(){
        float step = 0.618034f;
        // Hue falls in [0, 360), with saturation fixed at 0.99, value at 0.95 and alpha at 0x99
        // (153 of 255). For a random draw of 0.5, the hue is (1.118034 % 1) * 360, about 42.5
        // degrees.
        float h = ((step+random.nextFloat())%1)*360;
        return Color.HSVToColor(0x99, new float[]{h, 0.99f, 0.95f});
    }

    /**
     * 判断两个颜色是否足够相似
     */
    private boolean isSimilar(int color1, int color2){
        float[] hsv = new float[3];
        int similarMax = 20;

        Color.colorToHSV(color1, hsv);
        HsvColor c1 = new HsvColor(hsv[0], hsv[1], hsv[2]);
        Color.colorToHSV(color2, hsv);
        HsvColor c2 = new HsvColor(hsv[0], hsv[1], hsv[2]);

        // Alpha plays no part here, since colorToHSV ignores it. Two generated colors sit about 47
        // units from the cone's axis, so they count as similar when their hues differ by less than
        // roughly 25 degrees. A generated color lies about 47 units from white, so white never
        // rejects one.
        double d = HsvColor.colorDistance(c1, c2);
        return d < similarMax;
    }

    /**
     * 清空颜色缓存，并重新读取皮肤颜色。
     */
    public void reset(){
        colorCache.clear();
        SkinEngine skinEngine = SkinEngine.getInstance();
        skinColor = skinEngine.getColor(SkinColorType.PRIMARY);
    }





    public static class HsvColor {
        public HsvColor(float h, float s, float v) {
            this.hue = h;
            this.saturation = s;
            this.value = v;
        }

        public float hue;
        public float saturation;
        public float value;

        private static final double sin30 = Math.sin(Math.PI / 6) * 100;
        private static final double cos30 = Math.cos(Math.PI / 6) * 100;

        public static double colorDistance(HsvColor c1, HsvColor c2) {
            // Places each color on a cone: the radius is 50 * value * saturation at the hue angle
            // and the height is 86.6 * (1 - value). The method returns the straight-line distance
            // between the two points.
            double x1 =  sin30 * c1.value * c1.saturation * Math.cos(c1.hue / 180 * Math.PI);
            double y1 =  sin30 * c1.value * c1.saturation * Math.sin(c1.hue / 180 * Math.PI);
            double z1 = cos30  * (1 - c1.value);

            double x2 =  sin30 * c2.value * c2.saturation * Math.cos(c2.hue / 180 * Math.PI);
            double y2 =  sin30 * c2.value * c2.saturation * Math.sin(c2.hue / 180 * Math.PI);
            double z2 = cos30  * (1 - c2.value);

            return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
        }
    }

}
