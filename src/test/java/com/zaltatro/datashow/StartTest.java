/*
 * Tests how the plug-in starts. Binding to the fake viewer shows the floating button, a disconnect
 * hides it, and a reconnect broadcast brings it back. A missing overlay permission stops
 * everything, and a viewer that refuses every call leaves the button hidden. setUp only installs a
 * logged-in viewer, so each test decides how start happens.
 */
package com.zaltatro.datashow;

import static com.zaltatro.datashow.PluginHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaltatro.android.support.dexfail.DexFailHelper;
import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static final Intent RECONNECT = new Intent("com.zaltatro.collectdataviewer.action.reconnect");
    private static final String PERMISSION = "com.zaltatro.android.permission.ACCESS_KUGOU_SERVICE";

    private final Application app = RuntimeEnvironment.getApplication();
    private DataViewerService viewer;

    @Before
    public void setUp() throws Exception {
        viewer = install();
    }

    @Test
    public void startConnectsShowsTheButtonAndDisconnectHidesIt() {
        start();
        assertNotNull(fab());
        assertEquals("连接数据浏览系统成功！", toast());
        assertEquals(1, viewer.listeners.size());
        // The viewer's tag holds the client info the plug-in sent it, which must equal
        // DexFailHelper's info.
        assertEquals(DexFailHelper.getInfo(), viewer.tag);

        // Calling onServiceDisconnected on the first recorded connection simulates the viewer
        // going away.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(VIEWER.getComponent());
        idle();
        assertEquals("数据浏览系统连接断开！", toast());
        assertNull(fab());
        assertNull(FABRefresh.getInstance().getDataViewer().service);

        app.sendBroadcast(RECONNECT, PERMISSION);
        idle();
        assertNotNull(fab());
        assertNotNull(FABRefresh.getInstance().getDataViewer().service);
    }

    @Test
    public void withoutTheOverlayPermissionNothingStarts() {
        ShadowSettings.setCanDrawOverlays(false);
        start();
        assertNull(FABRefresh.getInstance());
        assertNull(fab());
        // No connection may be bound, so the permission check has to come before binding.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aViewerOfAnotherInterfaceVersionLeavesTheHostRunningWithoutTheButton() {
        List<Integer> calls = new ArrayList<>();
        // Every call on this binder throws, so start must not crash, must show no button or toast,
        // and must still keep the service reference.
        bind(refusingViewer("Binder invocation to an incorrect interface", calls));
        start();
        assertNull(fab());
        assertNull(toast());
        // asked whether it is ready, then sent the listener and the client info all the same
        assertEquals(3, calls.size());
        assertNotNull(FABRefresh.getInstance().getDataViewer().service);
    }

    @Test
    public void reconnectBroadcastStartsThePluginWhenItHadNotStarted() {
        // Registering only the receiver, without start, leaves no instance; the broadcast alone
        // must create one and show the button.
        FABRefresh.registerReconnectReceiver(app);
        assertNull(FABRefresh.getInstance());

        app.sendBroadcast(RECONNECT, PERMISSION);
        idle();
        assertNotNull(FABRefresh.getInstance());
        assertNotNull(fab());
    }
}
