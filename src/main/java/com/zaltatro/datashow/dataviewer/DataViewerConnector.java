/*
 * Connects to a data-browsing service in another app over a bound-service interface, and forwards
 * foreground-info lookups, query uploads and login checks to it. Every public call binds on demand
 * while the shared dataViewer field is null. Binding is asynchronous, so a call that starts a bind
 * usually still sees null and takes its fallback path. The ServiceConnection fills dataViewer on
 * connect, wraps it, registers the callback and sends client info, and it clears the field on
 * disconnect.
 */
package com.zaltatro.datashow.dataviewer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zaltatro.android.support.dexfail.DexFailUtil;
import com.zaltatro.common.utils.ToastUtils;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;
import com.zaltatro.datashow.utils.BinderProxyWrapper;

import java.util.List;

/**
 * 连接数据浏览系统服务
 */
public class DataViewerConnector {

    Context context;
    Activity activity;
    /**
     * Null until onServiceConnected runs, and set back to null on disconnect; every method checks
     * it before use.
     */
    public IDataViewer dataViewer;
    public DataViewerCallbackImpl callback;

    public DataViewerConnector(Context context) {
        this.context = context;
        callback = new DataViewerCallbackImpl(context);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        callback.setActivity(activity);
    }

    /**
     * Falls back to fixed defaults when the service is unbound, throws RemoteException, or returns
     * null, so callers never receive null.
     */
    public ForegroundInfo getForegroundInfo() {
        ForegroundInfo info = null;
        if (dataViewer == null) {
            bindService();
        }
        if (dataViewer != null) {
            try {
                info = dataViewer.getForegroundInfo();
            } catch (RemoteException ignored) {}
        }
        if (info == null) {
            info = new ForegroundInfo(0x99333333, 0xffff0000, 35);
        }
        return info;
    }

    /**
     * Each failure branch stops the refresh button's animation, which would otherwise keep
     * spinning with no result coming.
     */
    public void uploadQueryParas(List<QueryPara> paras) {
        if (dataViewer == null) {
            bindService();
        }
        try {
            if (dataViewer != null) {
                if (dataViewer.canQuery()) {
                    dataViewer.query(paras);
                } else {
                    ToastUtils.show(context, "请先登录数据浏览系统！");
                    FABRefresh instance = FABRefresh.getInstance();
                    if (instance != null) {
                        instance.stopAnim();
                    }
                }
            } else {
                ToastUtils.show(context, "连接数据浏览系统失败！");
                FABRefresh instance = FABRefresh.getInstance();
                if (instance != null) {
                    instance.stopAnim();
                }
                // Returns early so that no foreground-info lookup, and no second bind attempt, is
                // made while there is no connection.
                return;
            }
        } catch (RemoteException e) {
            FABRefresh instance = FABRefresh.getInstance();
            if (instance != null) {
                instance.stopAnim();
            }
            ToastUtils.show(context, "获取数据失败！");
        }
        // Reached after a successful query, a not-logged-in reply, or a RemoteException.
        callback.setForegroundInfo(getForegroundInfo());
    }

    /**
     * Reports false while still unbound or on remote failure, so false does not prove the user is
     * logged out.
     */
    public boolean isLoggedIn() {
        if (dataViewer == null) {
            bindService();
        }
        boolean logged = false;
        if (dataViewer != null) {
            try {
                logged = dataViewer.isLoggedIn();
            } catch (RemoteException ignored) {}
        }
        return logged;
    }

    public void bindService() {
        bindService(true);
    }

    /**
     * The log flag only decides whether a failed bindService call shows a toast.
     */
    public void bindService(boolean log) {
        if (dataViewer == null) {
            Intent service = new Intent("com.zaltatro.datashow.dataviewer.DataViewerService");
            // The explicit package targets the other app's service, since implicit service intents
            // are rejected on newer Android versions.
            service.setPackage("com.zaltatro.collectdataviewer");
            if (!context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)) {
                if (log) {
                    ToastUtils.show(context, "连接数据浏览系统失败！");
                }
            }
        }
    }

    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            dataViewer = IDataViewer.Stub.asInterface(service);
            if (dataViewer != null) {
                // The wrapped proxy replaces the raw one, so all later calls go through the
                // wrapper.
                dataViewer = (IDataViewer) BinderProxyWrapper.wrapProxy(dataViewer, IDataViewer.class);

                // The success toast and the button visibility update happen only when the service
                // reports a login.
                if (checkLoggedIn()) {
                    ToastUtils.show(context, "连接数据浏览系统成功！");
                    FABRefresh.updateVisibility();
                }
                try {
                    // Registration failures are only printed, and dataViewer stays set.
                    dataViewer.registerCallback(callback);
                    dataViewer.setClientInfo(DexFailUtil.getClientInfo());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.show(context, "连接数据浏览系统失败！");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The disconnect toast appears only if a connection had actually been made.
            if (dataViewer != null) {
                try {
                    ToastUtils.show(context, "数据浏览系统连接断开！");
                    FABRefresh.hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dataViewer = null;
        }
    };

    /**
     * Like isLoggedIn, but it never binds and it prints remote failures.
     */
    private boolean checkLoggedIn() {
        boolean logged = false;
        if (dataViewer != null) {
            try {
                logged = dataViewer.isLoggedIn();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return logged;
    }

}
