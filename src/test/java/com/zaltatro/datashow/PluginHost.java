package com.zaltatro.datashow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOverlay;

import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.common.datacollect.helper.ViewPathHelper;
import com.zaltatro.common.datacollect.pair.vo.Payload;
import com.zaltatro.common.datacollect.view.web.WebPairHolder;
import com.zaltatro.common.datacollect.vo.ActionTypes;
import com.zaltatro.common.datacollect.vo.ViewEventVo;
import com.zaltatro.datashow.dataviewer.CollectedData;
import com.zaltatro.datashow.dataviewer.DataViewerCallbackImpl;
import com.zaltatro.datashow.dataviewer.ForegroundInfo;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;
import com.zaltatro.datashow.utils.ForegroundOverlay;
import com.zaltatro.datashow.utils.ViewTreeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part, as the host app and the data viewer app play it: the viewer installed and
 * logged in, the overlay permission granted, a page shown, and a finger on the floating button.
 */
public class PluginHost {
    public static final Intent VIEWER = new Intent("com.zaltatro.datashow.dataviewer.DataViewerService")
            .setPackage("com.zaltatro.collectdataviewer");

    /** Forgets the plug-in's process-wide state and installs a logged-in viewer. */
    public static DataViewerService install() throws Exception {
        set(FABRefresh.class, "mInstance", null);
        set(FABRefresh.class, "mReconnectReceiverRegistered", false);
        set(DataViewerCallbackImpl.class, "interceptMode", false);
        ((List<?>) get(DataViewerCallbackImpl.class, "viewRefs")).clear();
        ForegroundOverlay.clearAll();
        ForegroundOverlay.resetClearedViews();
        WebPairHolder.setWebPairBean(null);
        ShadowSettings.setCanDrawOverlays(true);
        DataViewerService viewer = new DataViewerService();
        viewer.ready = viewer.loggedIn = viewer.enabled = viewer.visible = true;
        viewer.foregroundInfo = new ForegroundInfo(0x99333333, 0xffff0000, 20);
        bind(viewer);
        return viewer;
    }

    /** Makes bindService hand the plug-in this binder for the viewer's intent. */
    public static void bind(IBinder viewer) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(VIEWER,
                new ComponentName("com.zaltatro.collectdataviewer", DataViewerService.class.getName()), viewer);
    }

    /**
     * A viewer app's binder from another process that answers every call with a SecurityException
     * of this message, as Android's Binder does; one of another interface version is refused with
     * "Binder invocation to an incorrect interface". Each call's code goes to calls.
     */
    public static Binder refusingViewer(final String message, final List<Integer> calls) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                calls.add(code);
                reply.writeException(new SecurityException(message));
                return true;
            }
        };
    }

    /** Shows the page and starts the plug-in as the host does, against the viewer bound last. */
    public static HostPage start() {
        HostPage page = Robolectric.buildActivity(HostPage.class).setup().get();
        new DataShowImpl().initInstance();
        new DataShowImpl().updateActivity(page);
        idle();
        return page;
    }

    /** A record of the viewer's back end for a view, keyed as the host's data collection reports it. */
    public static CollectedData record(View view, ActionTypes.Action action, int position, int type, String text) {
        Payload.EventInfo keys = new ViewEventVo(action, ViewPathHelper.getPath(view), view, position)
                .toPairVo().getPayload().getEvent_info();
        CollectedData data = new CollectedData();
        data.path = keys.getPath();
        data.parentPath = keys.getParent_path();
        data.content = keys.getContent();
        data.row = keys.getRow();
        data.type = type;
        data.text = text;
        return data;
    }

    public static CollectedData pageRecord(String text) {
        CollectedData data = new CollectedData();
        data.type = -1;
        data.text = text;
        return data;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the plug-in's worker threads have brought about the condition. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    /** The floating button's window, or null while it is not shown. */
    public static View fab() {
        for (View view : ViewTreeUtils.getWindowViews()) {
            if (view.getId() == R.id.dataviewer_fab_root) {
                return view;
            }
        }
        return null;
    }

    /** Whether the button shows its loading spinner. */
    public static boolean spinning() {
        return fab().findViewById(R.id.loading).getVisibility() == View.VISIBLE;
    }

    public static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static void press(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, down, MotionEvent.ACTION_UP, 5, 5);
    }

    public static void tap(View view) {
        press(view);
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 10);
    }

    public static void doubleTap(View view) {
        press(view);
        idleFor(50);
        press(view);
        idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What lies on the view's overlay: its label, and the highlight in view mode. */
    @SuppressWarnings("unchecked")
    public static List<Drawable> overlay(View view) throws Exception {
        Field group = ViewOverlay.class.getDeclaredField("mOverlayViewGroup");
        group.setAccessible(true);
        Object overlayGroup = group.get(view.getOverlay());
        Field drawables = overlayGroup.getClass().getDeclaredField("mDrawables");
        drawables.setAccessible(true);
        List<Drawable> list = (List<Drawable>) drawables.get(overlayGroup);
        return list == null ? Collections.<Drawable>emptyList() : list;
    }

    public static Object get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
