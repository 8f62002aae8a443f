/*
 * Keeps a static list of text labels, each tied to a view by a weak reference, and paints them
 * into that view's ViewOverlay. addOverlayInGravity measures a label so it fits the part of the
 * view its parent does not clip, placed at the top right, and can then push it apart from labels
 * on views under the same root by shifting or shrinking. setUserInfo and highlight render each
 * label into a bitmap drawable, optionally stamped with the user name and a pixel pattern from the
 * user id, and attach it. Hit tests map window coordinates back to labels, and clearAll and
 * resetClearedViews reset the shared state.
 */
package com.zaltatro.datashow.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.DisplayUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.datashow.R;
import com.zaltatro.datashow.dataviewer.ForegroundInfo;
import com.zaltatro.datashow.dataviewer.QueryPara;
import com.zaltatro.datashow.dataviewer.UserInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 把数据显示的文字作为覆盖层绘制到对应控件自身区域的辅助类
 */
public class ForegroundOverlay {
    private static final int translucentWhite = Color.parseColor("#66FFFFFF");
    /**
     * A single Paint shared by measuring and rendering. measureOverlay and renderOverlay each set
     * its text size, and renderOverlay its color, before using it, so values left from an earlier
     * call do not carry over.
     */
    private static Paint paint = new Paint();
    /**
     * Every label added since the last clearAll, in insertion order. The overlap and hit-test
     * searches scan it front to back, so earlier labels are found first.
     */
    private static List<DrawableInfo> overlays = new ArrayList<>();
    /**
     * The label last highlighted; it is unhighlighted when a label on another view is highlighted.
     */
    private static DrawableInfo currentInfo;
    /**
     * Pixel colors for the user id's binary digits; null when there is no user or the id is not
     * positive.
     */
    private static int[] userPattern;
    /**
     * Same length as userPattern, alternating white and black starting with white.
     */
    private static int[] secondPattern;
    private static UserInfo userInfo;
    private static final int[] patternColors = new int[]{Color.WHITE, Color.BLACK};

    /**
     * Advances on each fallback pick in getOverlayAt, so repeated calls cycle through overlapping
     * candidates.
     */
    private static int pickIndex;
    /**
     * Hash codes of views already cleared by clearForegrounds, kept until resetClearedViews so
     * that a view reached twice is cleared once.
     */
    private static Set<Integer> clearedViews = new HashSet<>();

    /**
     * Drops every stored label and the highlight reference; drawables already attached to views
     * stay until those views' overlays are cleared.
     */
    public static void clearAll() {
        overlays.clear();
        currentInfo = null;
    }

    public static void addForeground(
            QueryPara queryPara, View view, String showText, ForegroundInfo foregroundInfo, boolean singleLine
    ) {
        // Forwards with a fixed padding ratio of 0.2 of the text size, passing singleLine on as
        // the solveOverlap flag.
        addOverlay(
                queryPara, view, showText,
                foregroundInfo.textColor, foregroundInfo.textSize, foregroundInfo.backgroundColor,
                0.2f, singleLine
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void setUserInfo(UserInfo userInfo) {
        // Recomputes both pixel patterns and redraws every stored label so the new user shows at
        // once; a null user removes the name and pattern. Labels whose view has been collected
        // reach attachDrawable with a null view and are skipped.
        ForegroundOverlay.userInfo = userInfo;
        userPattern = binaryToColors(userInfo == null ? 0 : userInfo.userId);
        secondPattern = alternatePattern(userPattern);
        LogUtil.debug("lzm", "userInfo: " + userInfo);

        for (DrawableInfo drawableInfo : overlays) {
            // 更新覆盖层
            attachDrawable(renderOverlay(drawableInfo), drawableInfo.viewRef.get());
        }
    }

    /**
     * 添加数据显示覆盖层
     */
    public static void addOverlay(
            QueryPara queryPara, View view, String showText, int textColor,
            int textSizeDp, int backgroundColor, float padRatio, boolean solveOverlap
    ) {
        addOverlayInGravity(queryPara, view, showText, textColor, textSizeDp,
                backgroundColor, padRatio, Gravity.END, solveOverlap);
    }

    /**
     * 添加数据显示覆盖层
     *
     * @param showText If text length exceed drawbounds, smaller the textSize automatically
     */
    public static void addOverlayInGravity(
            QueryPara queryPara, View view, String showText, int textColor,
            int textSizeInDp, int backgroundColor, float padRatio, int gravity,
            boolean solveOverlap
    ) {
        final DrawableInfo info = new DrawableInfo(
                queryPara, view, showText, textColor, backgroundColor, padRatio
        );
        // The label is stored before it is measured, so solveOverlap's searches already see it.
        // findOverlapping never matches it with itself because both entries share one view.
        overlays.add(info);
        // Passing 0 for both limits lets the label use the full drawable width and height of the
        // view.
        measureOverlay(info, 0, 0, view, info.text, textSizeInDp, padRatio);

        if (solveOverlap) {
            // 与其他覆盖层重叠时尝试移动或缩小
            solveOverlap(info, 1);
        }
    }

    /**
     * 通过移动或缩小覆盖层来解决重叠问题
     */
    private static void solveOverlap(DrawableInfo info, int count) {
        // Each halving recursion adds one to count. After 30 attempts the label is left where it
        // is, even if it still overlaps.
        if (count >= 30) {
            LogUtil.warn("lzm", "solveOverlap--infinite loop may occurred!");
            return;
        }

        // Only the first overlapping label in list order is handled; a successful shift returns
        // without looking for further overlaps.
        DrawableInfo overlapInfo = findOverlapping(info);
        if (overlapInfo == null) {
            return;
        }

        final RectF infoRectF = info.drawBounds;
        final RectF overlapRectF = overlapInfo.drawBounds;

        // This is how far the overlapping label must move to clear this one's left edge, or its
        // bottom edge. The 3 px margin then leaves a gap, since touching edges do not count as
        // intersecting.
        float xOffset = overlapRectF.right - infoRectF.left;
        // Example: if this label's left edge is at x 120 and the other's right edge at x 150,
        // xOffset is 30 and a left shift moves the other label by 33.
        float yOffset = infoRectF.bottom - overlapRectF.top;

        float margin = 3;
        // 1.尝试让覆盖当前层的元素左移消除重叠
        if (shiftLeft(overlapInfo, info, xOffset, margin)) {
            return;
        }

        // 2.尝试让覆盖当前层的元素下移消除重叠
        if (shiftDown(overlapInfo, info, yOffset, margin)) {
            return;
        }

        // The second pair of attempts measures from the other side. It is the distance this label
        // must move left past the other's left edge, or down past its bottom edge.
        xOffset = infoRectF.right - overlapRectF.left;
        yOffset = overlapRectF.bottom - infoRectF.top;
        // 3.尝试让当前层左移一点距离，消除重叠
        if (shiftLeft(info, overlapInfo, xOffset, margin)) {
            return;
        }

        // 4.尝试让当前层下移消除重叠
        if (shiftDown(info, overlapInfo, yOffset, margin)) {
            return;
        }

        // 移动都不成功则缩小一半再试试
        if (scaleHalf(info, overlapInfo)) {
            solveOverlap(info, count + 1);
        }
    }

    /**
     * Moves infoToShift left only when the room left of its text inside the drawable area covers
     * the shift, and the move leaves neither label overlapping any other; otherwise nothing
     * changes.
     */
    private static boolean shiftLeft(DrawableInfo infoToShift, DrawableInfo another,
                                     float xOffset, float margin) {
        // 如果功能区没地儿（宽度预留空间内）挪了直接 false
        if (infoToShift.textBounds.left - infoToShift.canDrawBounds.left
                < xOffset + margin) {
            return false;
        }
        // 先试探性地移动绘制区域
        infoToShift.drawBounds.offset(-(xOffset + margin), 0);
        // 两者都不再与其他层重叠则确认移动
        if (findOverlapping(infoToShift) == null
                && findOverlapping(another) == null) {
            // textBounds, which is in view coordinates, moves by the same amount only on success,
            // so it stays aligned with the window-coordinate drawBounds.
            infoToShift.textBounds.offset(-(xOffset + margin), 0);
            return true;
        } else {
            // 否则撤回试探性的移动
            infoToShift.drawBounds.offset(xOffset + margin, 0);
            return false;
        }
    }

    /**
     * Works like shiftLeft but downward. The room check compares the shifted text bottom with the
     * drawable height, e.g. a text bottom of 28, offset 10 and margin 3 needs a height of at least
     * 41.
     */
    private static boolean shiftDown(DrawableInfo infoToShift, DrawableInfo another,
                                     float yOffset, float margin) {
        // 如果功能区没地儿（高度预留空间内）挪了直接 false
        if (infoToShift.textBounds.bottom + yOffset + margin
                > infoToShift.getCanDrawHeight()) {
            return false;
        }
        // 先试探性地移动绘制区域
        infoToShift.drawBounds.offset(0, yOffset + margin);

        // 两者都不再与其他层重叠则确认移动
        if (findOverlapping(infoToShift) == null
                && findOverlapping(another) == null) {
            infoToShift.textBounds.offset(0, yOffset + margin);
            return true;
        } else {
            // 否则撤回试探性的移动
            infoToShift.drawBounds.offset(0, -(yOffset + margin));
            return false;
        }
    }

    /**
     * Returns the first stored label that sits on a different, visible view under the same root
     * view, has the same parentPath, and has drawBounds that strictly intersect; touching edges do
     * not count. Labels whose view has been collected are never matched.
     */
    private static DrawableInfo findOverlapping(DrawableInfo nextInfo) {
        for (DrawableInfo overlayInfo : overlays) {
            View nextView = nextInfo.viewRef.get();
            View overlayView = overlayInfo.viewRef.get();

            // 只比较同一根布局下、均可见的不同 View
            boolean bothNonNull = nextView != null && overlayView != null;
            if (bothNonNull
                    && nextView != overlayView
                    && nextView.getRootView() == overlayView.getRootView()
                    && nextView.getVisibility() == View.VISIBLE
                    && overlayView.getVisibility() == View.VISIBLE
                    // 父路径相同
                    && (nextInfo.queryPara.parentPath == overlayInfo.queryPara.parentPath)
                    // 绘图区域有交集
                    && RectF.intersects(nextInfo.drawBounds, overlayInfo.drawBounds)) {
                return overlayInfo;
            }
        }

        return null;
    }

    /**
     * First tries labels whose drawn area contains the point. Failing that, it cycles through
     * labels whose whole view contains it, e.g. with three candidates and pickIndex at 0,
     * successive calls return indexes 0, 1, 2, 0.
     */
    public static DrawableInfo getOverlayAt(View v, float x, float y) {
        DrawableInfo info = findOverlayAt(v, x, y);
        if (info != null) {
            return info;
        }

        List<DrawableInfo> infos = listOverlaysAt(v, x, y);
        if (infos == null || infos.isEmpty()) {
            return null;
        }

        int i = pickIndex++ % infos.size();
        return infos.get(i);
    }

    /**
     * v must be the root view and x, y are window coordinates. A zero-size rect at the point
     * intersects drawBounds only when the point lies strictly inside, so points on an edge miss.
     */
    public static DrawableInfo findOverlayAt(View v, float x, float y) {
        for (DrawableInfo info : overlays) {
            View view = info.viewRef.get();

            if (view == null || view.getVisibility() != View.VISIBLE
                    || v != view.getRootView()) {
                continue;
            }

            RectF rt = new RectF(x, y, x, y);
            if (!RectF.intersects(rt, info.drawBounds)) {
                continue;
            }

            return info;
        }
        return null;
    }

    /**
     * Uses the same filters as findOverlayAt but tests the label's whole view bounds and returns
     * every match in list order. The result is never null.
     */
    public static List<DrawableInfo> listOverlaysAt(View v, float x, float y) {
        List<DrawableInfo> infos = new ArrayList<>();
        for (DrawableInfo info : overlays) {
            View view = info.viewRef.get();

            if (view == null || view.getVisibility() != View.VISIBLE
                    || v != view.getRootView()) {
                continue;
            }

            RectF rt = new RectF(x, y, x, y);
            if (!RectF.intersects(rt, info.viewBounds)) {
                continue;
            }

            infos.add(info);
        }
        return infos;
    }


    /**
     * 把两者中排在前面的一个缩小一半
     */
    private static boolean scaleHalf(DrawableInfo nextInfo, DrawableInfo overlayInfo) {
        // Scales pair[0], which is the label with the lower parsed ratio or, on a tie, the taller
        // one.
        DrawableInfo[] pair = orderPair(nextInfo, overlayInfo);

        DrawableInfo infoToScale = pair[0];

        final RectF infoRectF = infoToScale.drawBounds;
        final RectF textRectF = infoToScale.textBounds;

        int halfTextWidth = infoToScale.textWidth / 2;
        int halfTextHeight = infoToScale.textHeight / 2;

        // 无法再缩小，放弃
        if (halfTextWidth <= 0 || halfTextHeight <= 0) {
            LogUtil.warn("lzm", "scaleHalf--give up");
            return false;
        }

        // 不在对方左侧时，缩小后左边界右移
        boolean leftSide = infoToScale.drawBounds.left >= pair[1].drawBounds.left;
        // 不在对方上方时，缩小后上边界下移
        boolean topSide = infoToScale.drawBounds.top >= pair[1].drawBounds.top;

        // measureOverlay stores fresh rects in infoToScale, but the old rects captured above are
        // edited and put back below, so the label keeps its place and only shrinks.
        measureOverlay(infoToScale, halfTextWidth, halfTextHeight, infoToScale.viewRef.get(), infoToScale.text, infoToScale.textSize, infoToScale.padRatio);

        // The edge facing the other label moves inward by the new size, e.g. old x 100..200 with a
        // new width of 50 becomes 150..200 when this label is at or right of the other.
        if (leftSide) {
            textRectF.left += infoToScale.textWidth;
            infoRectF.left += infoToScale.textWidth;
        } else {
            textRectF.right -= infoToScale.textWidth;
            infoRectF.right -= infoToScale.textWidth;
        }
        if (topSide) {
            textRectF.top += infoToScale.textHeight;
            infoRectF.top += infoToScale.textHeight;
        } else {
            textRectF.bottom -= infoToScale.textHeight;
            infoRectF.bottom -= infoToScale.textHeight;
        }
        infoToScale.textBounds = textRectF;
        infoToScale.drawBounds = infoRectF;
        return true;
    }

    private static DrawableInfo[] orderPair(DrawableInfo info1, DrawableInfo info2) {
        DrawableInfo[] pair = new DrawableInfo[]{info1, info2};

        // Ratios come from each label's text with its last character dropped, e.g. "12.5%" gives
        // 12.5; text that does not parse counts as 0.
        float ratio1 = parseRatio(info1.text);
        float ratio2 = parseRatio(info2.text);

        if (ratio1 != ratio2) {
            if (ratio1 > ratio2) {
                swap(pair);
            }
        } else {
            // Equal ratios put the taller label first, so the bigger one is halved.
            if (info1.textHeight < info2.textHeight) {
                swap(pair);
            }
        }

        return pair;
    }

    private static <T> void swap(T[] pair) {
        T temp = pair[0];
        pair[0] = pair[1];
        pair[1] = temp;
    }

    private static float parseRatio(String ratioText) {
        float value = 0;
        // 去掉最后一个字符后解析
        try {
            // Empty or null text makes this throw, and the exception is caught here, so such a
            // label reads as 0.
            value = Float.parseFloat(ratioText.substring(0, ratioText.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }


    /**
     * Fits showText into the view's drawable area and records the text size, padded size and
     * rectangles in drawInfo. A null view leaves drawInfo unchanged.
     */
    private static void measureOverlay(DrawableInfo drawInfo, int maxWidth, int maxHeight, View view, String showText, int textSizeDp, float padRatio) {
        if (view == null) {
            LogUtil.info("lzm", "view null!");
            return;
        }

        Rect canDrawBoundsInView = getCanDrawBounds(view);
        drawInfo.canDrawBounds = canDrawBoundsInView;
        int cdWidthInView = drawInfo.getCanDrawWidth();
        int cdHeightInView = drawInfo.getCanDrawHeight();

        if (maxWidth == 0) {
            maxWidth = cdWidthInView;
        }
        if (maxHeight == 0) {
            maxHeight = cdHeightInView;
        }

        paint.setTextSize(textSizeDp);

        // The padding is padRatio of the text size on each side, e.g. a 0.2 ratio at size 20 gives
        // 8 px of horizontal padding and a height of 20 × 1.4 = 28.
        float playoutRatio = 2 * padRatio;

        float playoutOffset = textSizeDp * playoutRatio;

        // 测 showText 在 textSizeDp 下有多长
        double textSizeRequired = playoutOffset + paint.measureText(showText);
        textSizeRequired += 0.5;
        // By operator precedence this reads as (too wide and maxWidth > 0) or (too tall and
        // maxHeight > 0), so a non-positive limit disables its own check.
        if ((int) textSizeRequired > maxWidth && maxWidth > 0 // 宽了，要放在 maxWidth 内
                // 高了，要放在 maxHeight 内
                || (1 + playoutRatio) * textSizeDp > maxHeight && maxHeight > 0
        ) {
            int maxPreferWidth = (int) (maxWidth / (float) textSizeRequired * textSizeDp);
            int maxPreferHeight = (int) (maxHeight / (1 + playoutRatio));
            // Both bounds are computed and the smaller wins. Example: size 20, ratio 0.2 and text
            // measuring 100 give a required width of 108.5. With maxWidth 54 the width bound is
            // (int)(54 / 108.5 × 20) = 9, and maxHeight 100 gives (int)(100 / 1.4) = 71, so the
            // size becomes 9.
            textSizeDp = Math.min(maxPreferHeight, maxPreferWidth);
        }

        paint.setTextSize(textSizeDp);

        // 算出 view 内占用宽、高
        float textWidth = paint.measureText(showText) + textSizeDp * playoutRatio;
        float textHeight = textSizeDp * (playoutRatio + 1);

        drawInfo.textSize = textSizeDp;
        drawInfo.textWidth = (int) textWidth;
        drawInfo.textHeight = (int) textHeight;

        // Placed at the right end of the top of the drawable area in view coordinates, e.g. an
        // area spanning x 0..300 and a width of 60 give x 240..300.
        RectF textBounds = new RectF(canDrawBoundsInView.left + cdWidthInView - textWidth, canDrawBoundsInView.top,
                canDrawBoundsInView.left + cdWidthInView, canDrawBoundsInView.top + textHeight);
        drawInfo.textBounds = textBounds;

        int[] location = new int[2];
        view.getLocationInWindow(location);

        // drawBounds and viewBounds are shifted by the view's window position, so labels on
        // different views can be compared and hit-tested in one coordinate space.
        RectF drawBoundsOnScreen = new RectF(textBounds);
        drawBoundsOnScreen.offset(location[0], location[1]);
        drawInfo.drawBounds = drawBoundsOnScreen;

        RectF rectF = new RectF(0, 0, view.getWidth(), view.getHeight());
        rectF.offset(location[0], location[1]);
        drawInfo.viewBounds = rectF;
    }

    /**
     * 获取 view 内可绘制的区域（扣除被父布局 padding 裁剪的部分）
     */
    private static Rect getCanDrawBounds(View view) {
        // Starts from the full view. When the parent clips to its padding, each edge is pulled in
        // by the amount the parent's padded interior cuts off, e.g. a view at left 0 in a parent
        // with left padding 16 gets a drawable left of 16.
        Rect oldBoundsInView = new Rect(0, 0, view.getWidth(), view.getHeight());
        Rect canDrawBoundsInView = oldBoundsInView;

        ViewParent parent = view.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup viewParent = (ViewGroup) parent;
            if (isClipToPadding(viewParent)) {
                // view 在父布局中的边界
                Rect viewBoundsInParent = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                Rect canDrawBoundsInParent = new Rect(viewBoundsInParent);
                // Rect.intersect leaves the rect unchanged when there is no overlap, so a view
                // lying wholly in the padding keeps its full bounds.
                boolean intersect = canDrawBoundsInParent.intersect(
                        viewParent.getPaddingLeft(),
                        viewParent.getPaddingTop(),
                        viewParent.getWidth() - viewParent.getPaddingRight(),
                        viewParent.getHeight() - viewParent.getPaddingBottom()
                );
                oldBoundsInView.left += canDrawBoundsInParent.left - viewBoundsInParent.left;
                oldBoundsInView.top += canDrawBoundsInParent.top - viewBoundsInParent.top;
                oldBoundsInView.right += canDrawBoundsInParent.right - viewBoundsInParent.right;
                oldBoundsInView.bottom += canDrawBoundsInParent.bottom - viewBoundsInParent.bottom;

                canDrawBoundsInView = oldBoundsInView;

                if (!canDrawBoundsInParent.equals(viewBoundsInParent)) {
                    LogUtil.debug("lzm", "getCanDrawBoundsInView-intersect:" + intersect);
                    LogUtil.debug("lzm", "getCanDrawBoundsInView-intersect:" +
                            view + "\n"
                            + viewBoundsInParent + "-viewBoundsInParent\n"
                            + canDrawBoundsInParent + "-canDrawBoundsInParent\n"
                            + new Rect(0, 0, view.getWidth(), view.getHeight()) + "-oldBoundsInView\n"
                            + oldBoundsInView + "-canDrawBoundsInView"
                    );
                }
            }
        }

        return canDrawBoundsInView;
    }

    private static boolean isClipToPadding(ViewGroup viewGroup) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return viewGroup.getClipToPadding();
        }
        // Below Lollipop there is no public getter, so the group's flag field is read by
        // reflection. Any failure assumes clipping, which is the platform default.
        boolean clipToPadding = true;
        try {
            int mGroupFlags = (int) com.zaltatro.common.dynamic.ReflectUtil.getFieldValue(viewGroup, "mGroupFlags");
            clipToPadding = (mGroupFlags & 0x2) == 0x2;  // FLAG_CLIP_TO_PADDING == 0x2
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return clipToPadding;
    }

    /**
     * 把数值的二进制位映射为白/黑颜色
     */
    private static int[] binaryToColors(long longValue) {
        // Ids of zero or less give no pattern. Each binary digit, most significant first, becomes
        // one pixel, 0 white and 1 black, e.g. 5 gives "101", which becomes black, white, black.
        if (longValue <= 0) {
            return null;
        }

        String binString = Long.toBinaryString(longValue);

        int length = binString.length();
        int[] colors = new int[length];
        for (int i = 0; i < length; i++) {
            colors[i] = patternColors[binString.charAt(i) - '0'];
        }

        return colors;
    }

    // 生成等长的黑白交替颜色序列
    private static int[] alternatePattern(int[] colors) {
        if (colors == null) {
            return null;
        }

        int[] resColors = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Only the length of colors matters, e.g. a length of 3 gives white, black, white.
            resColors[i] = patternColors[i % 2];
        }

        return resColors;
    }

    /**
     * Draws the background, the optional user stamp and the label text into a bitmap of the
     * measured label size. It wraps the bitmap in a drawable offset to the top-left of textBounds
     * in the view, and returns null when the view is gone.
     */
    private static Drawable renderOverlay(DrawableInfo drawableInfo) {
        View view = drawableInfo.viewRef.get();
        if (view == null) {
            LogUtil.info("lzm", "view null!");
            return null;
        }
        Canvas canvas = new Canvas();
        paint.setTextSize(drawableInfo.textSize);

        if (drawableInfo.textSize <= 0) {
            drawableInfo.textSize = 1;
        }

        Bitmap bitmap;
        try {
            // A zero or negative measured size makes createBitmap throw, and the 1×1 fallback lets
            // rendering continue.
            bitmap = Bitmap.createBitmap(drawableInfo.textWidth, drawableInfo.textHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {// java.lang.IllegalArgumentException: width and height must be > 0
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        canvas.setBitmap(bitmap);

        // 画底板
        paint.setColor(drawableInfo.backgroundColor);
        canvas.drawRect(0, 0, drawableInfo.textWidth, drawableInfo.textHeight, paint);

        if (userInfo != null) {
            String showText = !TextUtils.isEmpty(userInfo.nickname) ? userInfo.nickname : userInfo.userName;
            if (!TextUtils.isEmpty(showText)) {
                // 获取用户所占用空间
                float textWidth = paint.measureText(showText);
                // The name is scaled to span the bitmap width, capped at its height, e.g. size 20,
                // width 120 and a name measuring 60 give 40, capped to a height of 28.
                float textSize = drawableInfo.textSize * drawableInfo.textWidth / textWidth;
                if (textSize > drawableInfo.textHeight) {
                    textSize = drawableInfo.textHeight;
                }
                // 画用户信息
                paint.setColor(translucentWhite);
                paint.setTextSize(textSize);
                // Uses the same baseline as the label text, text size × (1 + padRatio), e.g. 24
                // for size 20 and ratio 0.2.
                canvas.drawText(showText, 0, drawableInfo.textSize * (drawableInfo.padRatio + 1), paint);
                paint.setTextSize(drawableInfo.textSize);
            }

            if (userPattern != null) {
                // 第一行像素画用户 id 的二进制图案
                int length = Math.min(bitmap.getWidth(), userPattern.length);
                bitmap.setPixels(userPattern, 0, bitmap.getWidth(), 0, 0, length, 1);
                if (2 <= bitmap.getHeight()) {
                    // 第二行画黑白交替的图案
                    bitmap.setPixels(secondPattern, 0, bitmap.getWidth(), 0, 1, length, 1);
                }
            }
        }

        // 画数据关联文案
        paint.setColor(drawableInfo.textColor);
        canvas.drawText(drawableInfo.text,
                drawableInfo.textSize * drawableInfo.padRatio,
                drawableInfo.textSize * (drawableInfo.padRatio + 1),
                paint);

        OffsetBitmapDrawable drawable = null;
        // Labels for list items get an AdapterItemDrawable built from the query's adapter view,
        // child and row; other labels get a plain offset drawable.
        if (drawableInfo.queryPara.inList) {
            drawable = new AdapterItemDrawable(
                    view.getContext().getResources(), bitmap,
                    drawableInfo.queryPara.adapterView,
                    drawableInfo.queryPara.dirChild,
                    (int) drawableInfo.queryPara.row
            );
        } else {
            drawable = new OffsetBitmapDrawable(view.getContext().getResources(), bitmap);
        }
        drawable.setOffsetX((int) drawableInfo.textBounds.left);
        drawable.setOffsetY((int) drawableInfo.textBounds.top);
        try {
            // For views of this class, looked up by name, the drawable moves a further 10 dp left.
            // If the class is absent, the lookup throws, the exception is logged, and the normal
            // offset stays.
            if (Class.forName("com.zaltatro.android.launcher.BubbleTextView").isAssignableFrom(view.getClass())) {
                drawable.setOffsetX((int) drawableInfo.textBounds.left -
                        DisplayUtil.dpToPx(view.getContext(), 10));
            }
        } catch (Exception e) {
            LogUtil.printException("lzm", e);
        }


        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH);
        return drawable;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void attachDrawable(Drawable drawable, View view) {
        // Replaces the whole content of the view's overlay; a null drawable just clears it,
        // because addDrawable ignores null.
        if (view == null) {
            return;
        }
        // 先清除已有的覆盖层
        clearOverlay(view);
        // 加一张图层
        addDrawable(drawable, view);
    }

    /**
     * 清除 view 上的覆盖层
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void clearOverlay(View view) {
        ViewOverlay overlay = view.getOverlay();
        overlay.clear();
    }

    /**
     * 把 drawable 加到 view 的覆盖层上，用于选中效果与数据覆盖层
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void addDrawable(Drawable drawable, View view) {
        if (drawable == null || view == null) {
            return;
        }
        // A TextView in single-line mode is switched to one line with an end ellipsis before the
        // overlay is added. The single-line check goes through reflection and counts as false if
        // it fails.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            boolean singleLine = isSingleLine(textView);
            if (singleLine) {
                textView.setSingleLine(false);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        ViewOverlay overlay = view.getOverlay();
        overlay.add(drawable);
    }

    private static boolean isSingleLine(@NonNull TextView textView) {
        boolean singleLine = false;
        try {
            singleLine = (Boolean) com.zaltatro.common.dynamic.ReflectUtil.invokeMethod(
                    TextView.class, "isSingleLine", textView);
        } catch (Exception e) {
            LogUtil.printException("lzm", e);
        }
        return singleLine;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static void clearForegrounds(View view) {
        // Clears the overlay of the view and, recursively, of every descendant. A view whose hash
        // code has been seen since resetClearedViews is skipped together with its subtree.
        if (view == null) {
            return;
        }
        if (clearedViews.contains(view.hashCode())) {
            LogUtil.debug("lzm", "already cleared Forgrounds");
            return;
        }
        LogUtil.debug("lzm", "clearForgrounds");
        clearedViews.add(view.hashCode());
        attachDrawable(null, view);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int c = 0; c < viewGroup.getChildCount(); c++) {
                clearForegrounds(viewGroup.getChildAt(c));
            }
        }

    }

    /**
     * Must be called before clearForegrounds can clear views it has already visited.
     */
    public static void resetClearedViews() {
        clearedViews.clear();
    }

    /**
     * 一个覆盖层的绘制信息：文字、颜色、边距以及各个区域
     */
    public static class DrawableInfo {
        /**
         * The label rectangle in window coordinates, used for overlap and hit tests.
         */
        RectF drawBounds;
        /**
         * The same rectangle in the view's own coordinates, used as the drawable offset.
         */
        RectF textBounds;
        /**
         * The whole view in window coordinates, used by listOverlaysAt.
         */
        RectF viewBounds;
        /**
         * The part of the view not clipped by the parent's padding, in view coordinates; null
         * until measured.
         */
        Rect canDrawBounds;
        String text;
        int textColor;
        int backgroundColor;
        float padRatio;
        int textSize;
        /**
         * Weak, so a label does not keep its view alive; every reader checks for a null get().
         */
        WeakReference<View> viewRef;
        int textWidth;
        int textHeight;
        public QueryPara queryPara;

        public DrawableInfo(
                QueryPara queryPara, View view, String text, int textColor,
                int backgroundColor, float padRatio
        ) {
            this.queryPara = queryPara;
            this.viewRef = new WeakReference<>(view);
            this.text = text;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.padRatio = padRatio;
        }

        /**
         * Returns 0 before the first measure, which measureOverlay would read as no limit.
         */
        int getCanDrawWidth() {
            if (canDrawBounds == null) {
                LogUtil.warn("lzm", "DrawableInfo-getCanDrawWidth: canDrawBoundsInView null");
                return 0;
            }
            return canDrawBounds.right - canDrawBounds.left;
        }

        int getCanDrawHeight() {
            if (canDrawBounds == null) {
                LogUtil.warn("lzm", "DrawableInfo-getCanDrawWidth: canDrawBoundsInView null");
                return 0;
            }
            return canDrawBounds.bottom - canDrawBounds.top;
        }

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
        public void highlight(boolean highlight) {
            if (viewRef == null || viewRef.get() == null) {
                return;
            }
            View v = viewRef.get();
            clearOverlay(v);
            int oldBackgroundColor = backgroundColor;
            if (highlight) {
                Drawable d = KGCommonApplication.getContext().getResources()
                        .getDrawable(R.drawable.dataviewer_highlight);
                d.setBounds(0, 0, v.getWidth(), v.getHeight());
                addDrawable(d, v);
                backgroundColor = Color.RED;
                if (currentInfo != null && currentInfo.viewRef != null) {
                    View cv = currentInfo.viewRef.get();
                    if (cv != v) {
                        currentInfo.highlight(false);
                    }
                }
                currentInfo = this;
            }
            addDrawable(renderOverlay(this), v);
            backgroundColor = oldBackgroundColor;
        }
    }
}
