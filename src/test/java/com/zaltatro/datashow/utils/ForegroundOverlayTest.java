/*
 * Checks how ForegroundOverlay places labels over views when they collide. label() adds one label
 * and finds its DrawableInfo by listing the overlays at a point inside the view. The three cases
 * cover labels moving left, moving below, and shrinking when they cannot move. Only labels with
 * the same parentPath are moved for each other.
 */
package com.zaltatro.datashow.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltatro.datashow.dataviewer.ForegroundInfo;
import com.zaltatro.datashow.dataviewer.QueryPara;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForegroundOverlayTest {
    private FrameLayout root;

    @Before
    public void setUp() {
        // ForegroundOverlay is reached through static calls, so labels left by an earlier test are
        // cleared first.
        ForegroundOverlay.clearAll();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    private View view(int width, int height) {
        View view = new View(root.getContext());
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        // Runs the pending layout so that the view has its size and location before a label is
        // added.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private ForegroundOverlay.DrawableInfo label(View view, long parentPath, String text) {
        QueryPara key = new QueryPara();
        key.parentPath = parentPath;
        ForegroundOverlay.addForeground(key, view, text, new ForegroundInfo(0x99333333, 0xffff0000, 20), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        ForegroundOverlay.DrawableInfo found = null;
        // Looks 1 px inside the view's top-left corner. Other views' labels may also lie there, so
        // it keeps the one whose viewRef is this view, or null if none is.
        for (ForegroundOverlay.DrawableInfo info : ForegroundOverlay.listOverlaysAt(root.getRootView(), at[0] + 1, at[1] + 1)) {
            found = info.viewRef.get() == view ? info : found;
        }
        return found;
    }

    @Test
    public void overlappingLabelsOfOnePageAreMovedApart() {
        // Each 300 × 100 view sits at the FrameLayout's top-left, so the second label lands on the
        // first.
        ForegroundOverlay.DrawableInfo first = label(view(300, 100), 1, "12.5%");
        RectF alone = new RectF(first.drawBounds);
        ForegroundOverlay.DrawableInfo second = label(view(300, 100), 1, "1.0%");
        assertFalse(RectF.intersects(first.drawBounds, second.drawBounds));
        // the earlier label made way to the left, 3 px clear of the new one
        assertEquals(second.drawBounds.left - 3, first.drawBounds.right, 0.01);
        // The earlier label is moved, not narrowed.
        assertEquals(alone.width(), first.drawBounds.width(), 0.01);

        ForegroundOverlay.DrawableInfo otherPage = label(view(300, 100), 2, "4.0%");
        // A label of another page (parentPath 2) is left overlapping.
        assertTrue(RectF.intersects(second.drawBounds, otherPage.drawBounds));
    }

    @Test
    public void withNoRoomOnTheLeftTheEarlierLabelMovesBelowTheNewOne() {
        // At 50 px wide there is no room on the left. The second view is pushed 10 px lower by its
        // top margin.
        ForegroundOverlay.DrawableInfo high = label(view(50, 100), 1, "12.5%");
        View lower = view(50, 100);
        ((FrameLayout.LayoutParams) lower.getLayoutParams()).topMargin = 10;
        lower.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        ForegroundOverlay.DrawableInfo low = label(lower, 1, "1.0%");
        // The new label stays at its view's top, and the earlier one moves down to start 3 px
        // below the new one's bottom.
        assertEquals(low.viewBounds.top, low.drawBounds.top, 0.01);
        assertEquals(low.drawBounds.bottom + 3, high.drawBounds.top, 0.01);
    }

    @Test
    public void withNoRoomToMoveTheLowerFigureShrinks() {
        // At 28 px high neither label can move, so the later label's text size must drop while the
        // earlier one keeps its size.
        ForegroundOverlay.DrawableInfo high = label(view(50, 28), 1, "12.5%");
        int size = high.textSize;
        ForegroundOverlay.DrawableInfo low = label(view(50, 28), 1, "1.0%");
        assertEquals(size, high.textSize);
        assertTrue(low.textSize < size);
    }
}
