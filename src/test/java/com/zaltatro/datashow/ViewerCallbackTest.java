/*
 * Tests the callback the plug-in hands to the viewer, which setUp takes from the viewer's listener
 * list. Messages and stopLoading hide the spinner, and updateVisibility follows the viewer's ready
 * flag. View mode adds an intercept view to the page that highlights whichever label is touched.
 * Each test first installs a fresh viewer and starts the page.
 */
package com.zaltatro.datashow;

import static com.zaltatro.datashow.PluginHost.*;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.common.datacollect.vo.ActionTypes;
import com.zaltatro.datashow.dataviewer.DataViewerCallback;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerCallbackTest {
    private DataViewerService viewer;
    private HostPage page;
    private DataViewerCallback callback;

    @Before
    public void setUp() throws Exception {
        viewer = install();
        page = start();
        callback = viewer.listeners.get(0);
    }

    @Test
    public void messagesStopTheSpinnerAndVisibilityFollowsLogin() throws Exception {
        // Each step idles the main looper before checking the button, so that posted work has run.
        FABRefresh.getInstance().startAnim();
        idle();
        assertTrue(spinning());
        callback.showMessage("暂无数据");
        idle();
        assertEquals("暂无数据", toast());
        assertFalse(spinning());

        FABRefresh.getInstance().startAnim();
        callback.stopLoading();
        idle();
        assertFalse(spinning());

        // With ready false, updateVisibility removes the button's window; setting it back to true
        // restores the window.
        viewer.ready = false;
        callback.updateVisibility();
        idle();
        assertNull(fab());
        viewer.ready = true;
        callback.updateVisibility();
        idle();
        assertNotNull(fab());
    }

    /** Touches the intercept view on the middle of the view's label. */
    private void touchLabel(View intercept, View view) throws Exception {
        // The label is the last overlay drawable, since in view mode a highlight sits before it.
        // Its bounds are relative to the view, so the view's offset from the intercept view is
        // added.
        Rect label = overlay(view).get(overlay(view).size() - 1).getBounds();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int[] origin = new int[2];
        intercept.getLocationInWindow(origin);
        touch(intercept, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                at[0] - origin[0] + label.centerX(), at[1] - origin[1] + label.centerY());
    }

    private boolean highlighted(View view) throws Exception {
        List<Drawable> drawables = overlay(view);
        // Exactly two drawables, highlight then label, mark a highlighted view; a single drawable
        // means label only.
        if (drawables.size() != 2) {
            return false;
        }
        Drawable highlight = view.getContext().getResources().getDrawable(1543634947);
        assertSame(highlight.getClass(), drawables.get(0).getClass());
        BitmapDrawable label = (BitmapDrawable) drawables.get(1);
        int last = label.getBitmap().getWidth() - 1;
        // A highlighted label's bottom-right pixel must be red, the text colour 0xffff0000 that
        // install gives the viewer.
        return label.getBitmap().getPixel(last, label.getBitmap().getHeight() - 1) == Color.RED;
    }

    @Test
    public void viewModeHighlightsTheTouchedLabelUntilTheNextRefresh() throws Exception {
        viewer.records.add(record(page.play, ActionTypes.Action.CLICK, 0, 3, "12.5%"));
        viewer.records.add(record(page.share, ActionTypes.Action.LONG_CLICK, 0, 3, "1.0%"));
        tap(fab());
        await(() -> !overlay(page.share).isEmpty() && !spinning());

        callback.enterViewMode();
        idle();
        assertEquals("进入查看标签边界模式", toast());
        // The intercept view must sit in the page's window, not in the button's.
        View intercept = page.getWindow().getDecorView().findViewById(1543897089);
        assertNotNull(intercept);
        assertNull(fab().findViewById(1543897089));

        touchLabel(intercept, page.play);
        assertTrue(highlighted(page.play));
        touchLabel(intercept, page.share);
        assertTrue(highlighted(page.share));
        // Touching share moves the highlight, leaving play with only its label.
        assertEquals(1, overlay(page.play).size());

        tap(fab());
        // the labels are drawn anew last, after the toast and the reconnect
        await(() -> overlay(page.share).size() == 1 && !spinning());
        assertEquals("退出查看标签边界模式", toast());
        // Leaving view mode through the tap asks the viewer to reconnect exactly once.
        assertEquals(1, viewer.reconnects);
    }

    @Test
    public void viewModeBeforeAnyRefreshAsksTheViewerToReconnect() throws Exception {
        callback.enterViewMode();
        idle();
        assertEquals("请点击刷新按钮后再重新打开查看标签边界功能", toast());
        // Without a prior refresh, no intercept view is added; the only results are the toast and
        // one reconnect request.
        assertEquals(1, viewer.reconnects);
        assertNull(page.getWindow().getDecorView().findViewById(1543897089));
    }
}
