/*
 * Checks that the IDataViewer and DataViewerCallback proxies carry every method's arguments and
 * results through transact intact, including nulls, longs beyond int range and negative ints. It
 * also checks that BinderProxyHelper's suppressing proxy swallows only the incorrect-interface
 * failure, gives default results for it, and passes a local object through unwrapped.
 */
package com.zaltatro.datashow.dataviewer;

import static com.zaltatro.datashow.PluginHost.refusingViewer;
import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.datashow.utils.BinderExceptionProxy;
import com.zaltatro.datashow.utils.BinderProxyHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BinderContractTest {

    /** The plug-in's side of the callback, counting what reaches it. */
    static class Recorder extends DataViewerCallback.DataViewerCallbackStub {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void collectData(List<CollectedData> collectedData) {
            calls.add(collectedData);
        }

        @Override
        public void showMessage(String msg) {
            calls.add(msg);
        }

        @Override
        public void stopLoading() {
            calls.add("stopLoading");
        }

        @Override
        public void updateVisibility() {
            calls.add("updateVisibility");
        }

        @Override
        public void enterViewMode() {
            calls.add("enterViewMode");
        }
    }

    private static CollectedData data(long row, long content, long path, long parentPath, String text, int type) {
        CollectedData data = new CollectedData();
        data.row = row;
        data.content = content;
        data.path = path;
        data.parentPath = parentPath;
        data.text = text;
        data.type = type;
        return data;
    }

    @Test
    public void everyViewerCallCrossesTheProxyIntact() throws Exception {
        DataViewerService viewer = new DataViewerService();
        IDataViewer proxy = IDataViewer.Stub.asInterface(viewer);
        // asInterface must return a proxy, not the stub itself, so every call below really goes
        // through parcelling.
        assertNotSame(viewer, proxy);

        proxy.setTag("pkg;model;35");
        assertEquals("pkg;model;35", viewer.tag);
        // A null tag must cross as null, not as an empty string.
        proxy.setTag(null);
        assertNull(viewer.tag);

        // Before the fields are set, both getters return null through the proxy.
        assertNull(proxy.getForegroundInfo());
        assertNull(proxy.getUserInfo());
        viewer.foregroundInfo = new ForegroundInfo(0x99333333, 0xffff0000, 35);
        // A user id of 1L << 40 does not fit in an int, so it only survives if the id crosses as a
        // long.
        viewer.userInfo = new UserInfo(1L << 40, "nick", "user");
        ForegroundInfo colours = proxy.getForegroundInfo();
        assertEquals(Arrays.asList(0x99333333, 0xffff0000, 35),
                Arrays.asList(colours.backgroundColor, colours.textColor, colours.textSize));
        UserInfo user = proxy.getUserInfo();
        assertEquals(Arrays.asList(1L << 40, "nick", "user"), Arrays.asList(user.userId, user.nickname, user.userName));

        // each flag on its own, so that no two calls can answer for each other
        for (int on = 0; on < 4; on++) {
            // In each pass only the flag numbered on is true. With on = 2, for example, only
            // isVisible may answer true, so a proxy method reading another flag's transaction
            // fails.
            viewer.ready = on == 0;
            viewer.loggedIn = on == 1;
            viewer.visible = on == 2;
            viewer.enabled = on == 3;
            assertEquals(Arrays.asList(on == 0, on == 1, on == 2, on == 3),
                    Arrays.asList(proxy.isReady(), proxy.isLoggedIn(), proxy.isVisible(), proxy.isEnabled()));
        }

        Recorder recorder = new Recorder();
        proxy.registerListener(recorder);
        // assertSame requires the callback to reach the service as the very same local object,
        // since both ends share the process.
        assertSame(recorder, viewer.listeners.get(0));
        QueryPara key = new QueryPara();
        key.path = 1;
        key.parentPath = 2;
        key.row = 3;
        key.content = 4;
        // This record has path 1 and parentPath 2, so it pairs with the first key. The default
        // QueryPara has path 0 and pairs with nothing, and the record's type 15 is not -1. The
        // answer therefore holds exactly one record.
        viewer.records.add(data(3, 4, 1, 2, "12.5%", 15));
        proxy.uploadQueryParas(Arrays.asList(key, new QueryPara()));
        QueryPara received = viewer.uploads.get(0).get(0);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L),
                Arrays.asList(received.path, received.parentPath, received.row, received.content));
        // Both keys arrive, including the all-default one.
        assertEquals(2, viewer.uploads.get(0).size());
        assertEquals(1, ((List<?>) recorder.calls.get(0)).size());

        proxy.reconnect();
        assertEquals(1, viewer.reconnects);
        proxy.unregisterListener(recorder);
        // The service drops a listener whose binder matches, so the list ends empty.
        assertTrue(viewer.listeners.isEmpty());
    }

    @Test
    public void everyCallbackCallCrossesTheProxyIntact() throws Exception {
        final Recorder recorder = new Recorder();
        // the viewer's end of the callback: a binder from another process, reached by transact
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return recorder.onTransact(code, data, reply, flags);
            }
        };
        DataViewerCallback proxy = DataViewerCallback.DataViewerCallbackStub.asInterface(remote);
        assertNotSame(recorder, proxy);

        // The second record has null text and type -1, which checks that a null string and a
        // negative int survive.
        proxy.collectData(Arrays.asList(data(1, 2, 3, 4, "3.0%", 7), data(0, 0, 0, 0, null, -1)));
        // A null list must arrive as null. It becomes the second logged call.
        proxy.collectData(null);
        proxy.showMessage("请先登录数据浏览系统！");
        proxy.stopLoading();
        proxy.updateVisibility();
        proxy.enterViewMode();

        List<CollectedData> received = (List<CollectedData>) recorder.calls.get(0);
        CollectedData first = received.get(0);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, "3.0%", 7),
                Arrays.asList(first.row, first.content, first.path, first.parentPath, first.text, first.type));
        assertNull(received.get(1).text);
        assertEquals(-1, received.get(1).type);
        // Entries 1 to 5 hold the null list, the message and the three calls without arguments, in
        // the order they were made.
        assertEquals(Arrays.asList(null, "请先登录数据浏览系统！", "stopLoading", "updateVisibility", "enterViewMode"),
                recorder.calls.subList(1, 6));
    }

    @Test
    public void suppressedProxySwallowsOnlyTheIncorrectInterfaceError() throws Exception {
        List<Integer> calls = new ArrayList<>();
        // refusingViewer yields a binder that fails every call with the given message and records
        // each call's transaction code in calls.
        IDataViewer otherVersion = (IDataViewer) BinderProxyHelper.getSuppressedProxy(IDataViewer.Stub.asInterface(
                refusingViewer("Binder invocation to an incorrect interface", calls)), IDataViewer.class);
        // The swallowed calls return their type's default, false for a boolean and null for an
        // object.
        assertEquals(Arrays.asList(false, null), Arrays.asList(otherVersion.isReady(), otherVersion.getUserInfo()));
        otherVersion.reconnect();
        // The failures were swallowed after the binder was reached: all three transactions arrived
        // in order.
        assertEquals(Arrays.asList(IDataViewer.Stub.TRANSACTION_isReady, IDataViewer.Stub.TRANSACTION_getUserInfo,
                IDataViewer.Stub.TRANSACTION_reconnect), calls);

        // any other failure reaches the caller as itself, from either wrapper
        IDataViewer denied = IDataViewer.Stub.asInterface(refusingViewer("Permission denied", calls));
        for (Object denying : Arrays.asList(BinderProxyHelper.getSuppressedProxy(denied, IDataViewer.class),
                BinderExceptionProxy.createSuppressingProxy(denied, IDataViewer.class))) {
            try {
                ((IDataViewer) denying).isReady();
                // Reached only if the call returned instead of throwing.
                fail();
            } catch (SecurityException e) {
                assertEquals("Permission denied", e.getMessage());
            }
        }

        DataViewerService local = new DataViewerService();
        // A local service is not a proxy, so it comes back as it is rather than wrapped.
        assertSame(local, BinderProxyHelper.getSuppressedProxy(local, IDataViewer.class));
    }
}
