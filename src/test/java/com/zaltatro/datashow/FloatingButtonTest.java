/*
 * Tests the floating button's gestures on a host page. A tap uploads the keys of the page's
 * clickable views and labels the views whose records the fake viewer returns. A double tap also
 * lists page records until the next tap, a long press opens the viewer's login, and a drag moves
 * the button. setUp installs a fresh logged-in viewer before starting the page, and asynchronous
 * results are awaited by idling the main looper.
 */
package com.zaltatro.datashow;

import static com.zaltatro.datashow.PluginHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.common.datacollect.vo.ActionTypes;
import com.zaltatro.datashow.dataviewer.UserInfo;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;
import com.zaltatro.datashow.utils.ViewTreeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingButtonTest {
    private DataViewerService viewer;
    private HostPage page;

    @Before
    public void setUp() throws Exception {
        viewer = install();
        page = start();
    }

    /**
     * Treats the first drawable on the view's overlay as its label, so this is only usable on
     * views that have one.
     */
    private Bitmap label(View view) throws Exception {
        return ((BitmapDrawable) overlay(view).get(0)).getBitmap();
    }

    private int background(View view) throws Exception {
        Bitmap bitmap = label(view);
        // Reads the bottom-right pixel, away from the pixel pattern in the top rows that the first
        // test checks.
        return bitmap.getPixel(bitmap.getWidth() - 1, bitmap.getHeight() - 1);
    }

    @Test
    public void tapLabelsTheViewsThatHaveRecords() throws Exception {
        viewer.userInfo = new UserInfo(5, "analyst", "a1");
        viewer.records.add(record(page.play, ActionTypes.Action.CLICK, 0, 3, "12.5%"));
        viewer.records.add(record(page.download, ActionTypes.Action.CLICK, 0, 3, "4.0%"));
        viewer.records.add(record(page.share, ActionTypes.Action.LONG_CLICK, 0, 3, "1.0%"));
        viewer.records.add(record(page.row(1), ActionTypes.Action.ITEM_CLICK, 1, 7, "3.0%"));

        tap(fab());
        // Waiting for row 1's label and for the spinner to stop means the whole refresh, list rows
        // included, has finished.
        await(() -> !overlay(page.row(1)).isEmpty() && !spinning());

        // every clickable view's keys went up: three labels and three rows
        assertEquals(6, viewer.uploads.get(0).size());
        assertEquals(1, overlay(page.play).size());
        assertEquals(1, overlay(page.share).size());
        // The title has no click listener and row 0 has no record, so neither may be labelled.
        assertTrue(overlay(page.title).isEmpty());
        assertTrue(overlay(page.row(0)).isEmpty());
        // one colour for each parentPath, from ColorGenerator, not the viewer's default
        assertEquals(background(page.play), background(page.download));
        assertNotEquals(background(page.play), background(page.row(1)));
        // Alpha 0x99 is kept from the viewer's background 0x99333333, while the next check shows
        // that the RGB part is replaced.
        assertEquals(0x99, Color.alpha(background(page.play)));
        assertNotEquals(0x333333, background(page.play) & 0xffffff);
        // the user id 5 = 101 in the first pixel row, black and white alternating in the second
        Bitmap bitmap = label(page.play);
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(1, 0));
        assertEquals(Color.BLACK, bitmap.getPixel(2, 0));
        assertEquals(Color.WHITE, bitmap.getPixel(0, 1));
        assertEquals(Color.BLACK, bitmap.getPixel(1, 1));
    }

    @Test
    public void recordsPairByTheirTypeBits() throws Exception {
        // Both rows are recorded with position 2, and only row 2 is expected to be labelled, so a
        // type 7 record must agree with the view's actual row.
        viewer.records.add(record(page.row(0), ActionTypes.Action.ITEM_CLICK, 2, 7, "row 2"));
        viewer.records.add(record(page.row(2), ActionTypes.Action.ITEM_CLICK, 2, 7, "row 2"));
        viewer.records.add(record(page.play, ActionTypes.Action.CLICK, 0, 11, "same text"));
        // Download's key is recorded while its text reads "Download now". After the text is put
        // back, its type 11 record no longer matches, while play's unchanged text keeps matching.
        page.download.setText("Download now");
        viewer.records.add(record(page.download, ActionTypes.Action.CLICK, 0, 11, "text changed"));
        page.download.setText("Download");
        viewer.records.add(record(page.row(1), ActionTypes.Action.ITEM_CLICK, 1, 15, "row and text"));
        // No label is expected for type 5, the value the record's own text calls unknown.
        viewer.records.add(record(page.share, ActionTypes.Action.LONG_CLICK, 0, 5, "unknown type"));

        tap(fab());
        await(() -> !overlay(page.row(1)).isEmpty());

        assertEquals(1, overlay(page.row(2)).size());
        assertTrue(overlay(page.row(0)).isEmpty());
        assertEquals(1, overlay(page.play).size());
        assertTrue(overlay(page.download).isEmpty());
        assertTrue(overlay(page.share).isEmpty());
    }

    @Test
    public void tapWithoutTheServiceOrLoginStopsTheSpinner() throws Exception {
        // With the viewer disabled, the tap must end in a toast and a stopped spinner without
        // sending any keys.
        viewer.enabled = false;
        tap(fab());
        await(() -> "请先登录数据浏览系统！".equals(toast()) && !spinning());
        assertTrue(viewer.uploads.isEmpty());

        // Making the intent unbindable and dropping the held service forces the next tap to
        // rebind. That rebind fails and yields the second toast.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(VIEWER.getAction());
        FABRefresh.getInstance().getDataViewer().service = null;
        tap(fab());
        await(() -> "连接数据浏览系统失败！".equals(toast()) && !spinning());
        assertTrue(viewer.uploads.isEmpty());
    }

    @Test
    public void doubleTapListsThePageRecordsUntilTheNextTap() throws Exception {
        // A page record has type -1 and no keys; it goes to the tips window rather than onto a
        // view.
        viewer.records.add(pageRecord("PV 1200"));
        viewer.records.add(record(page.play, ActionTypes.Action.CLICK, 0, 3, "12.5%"));

        doubleTap(fab());
        await(() -> tips() != null && tips().getChildCount() == 1);
        assertEquals("PV 1200", ((TextView) tips().getChildAt(0)).getText().toString());
        assertEquals(1, overlay(page.play).size());

        tap(fab());
        await(() -> tips() == null && !spinning());
        // The follow-up tap closes the tips window and runs a second query, hence two answers.
        assertEquals(2, viewer.answers.size());
    }

    /**
     * Finds the tips window by its container id among the process's window roots; returns null
     * while it is not shown.
     */
    private ViewGroup tips() {
        for (View view : ViewTreeUtils.getWindowViews()) {
            if (view.getId() == R.id.container) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    @Test
    public void longPressOpensTheViewerLogin() {
        View fab = fab();
        long down = android.os.SystemClock.uptimeMillis();
        touch(fab, down, MotionEvent.ACTION_DOWN, 5, 5);
        // Holding the finger down for 1000 ms before lifting counts as a long press, which must
        // open the login activity and send no keys.
        idleFor(1000);
        touch(fab, down, MotionEvent.ACTION_UP, 5, 5);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zaltatro.collectdataviewer.LoginActivity", started.getComponent().getClassName());
        assertEquals("com.zaltatro.collectdataviewer", started.getComponent().getPackageName());
        assertTrue(viewer.uploads.isEmpty());
    }

    @Test
    public void dragMovesTheButtonFromTheBottomRight() {
        View fab = fab();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) fab.getLayoutParams();
        int x = params.x, y = params.y;
        long down = android.os.SystemClock.uptimeMillis();
        // The finger moves -40 in x and +50 in y overall, yet params.x rises by 40 and params.y
        // falls by 50, so the window position is measured from the bottom-right corner.
        touch(fab, down, MotionEvent.ACTION_DOWN, 100, 100);
        touch(fab, down, MotionEvent.ACTION_MOVE, 70, 140);
        touch(fab, down, MotionEvent.ACTION_MOVE, 60, 150);
        touch(fab, down, MotionEvent.ACTION_UP, 60, 150);

        params = (WindowManager.LayoutParams) fab.getLayoutParams();
        assertEquals(x + 40, params.x);
        assertEquals(y - 50, params.y);
    }

    @Test
    public void updateActivityNullCancelsAPendingRefreshAndItsSpinner() {
        TestScheduler io = new TestScheduler();
        // The TestScheduler holds the refresh's background work until triggerActions, so
        // updateActivity(null) runs before that work does.
        RxJavaHooks.setOnIOScheduler(scheduler -> io);
        try {
            tap(fab());
            new DataShowImpl().updateActivity(null);
            io.triggerActions();
            assertTrue(viewer.uploads.isEmpty());
            // the cancelled refresh gives the button back for the next tap
            idle();
            assertFalse(spinning());
        } finally {
            // Resetting the hooks keeps the test scheduler out of later tests.
            RxJavaHooks.reset();
        }
    }

    @Test
    public void clearForgroundsRemovesTheLabelsOfAViewTree() throws Exception {
        viewer.records.add(record(page.play, ActionTypes.Action.CLICK, 0, 3, "12.5%"));
        viewer.records.add(record(page.row(1), ActionTypes.Action.ITEM_CLICK, 1, 7, "3.0%"));
        tap(fab());
        await(() -> !overlay(page.row(1)).isEmpty());

        // Clearing from the list removes only labels inside its subtree; clearing from the root
        // then removes the rest.
        new DataShowImpl().clearForgrounds(page.songs);
        assertTrue(overlay(page.row(1)).isEmpty());
        assertEquals(1, overlay(page.play).size());
        new DataShowImpl().clearForgrounds(page.root);
        assertTrue(overlay(page.play).isEmpty());
    }
}
