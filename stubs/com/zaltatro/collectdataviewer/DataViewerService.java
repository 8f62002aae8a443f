package com.zaltatro.collectdataviewer;

import android.os.IBinder;
import android.os.RemoteException;

import com.zaltatro.datashow.dataviewer.CollectedData;
import com.zaltatro.datashow.dataviewer.DataViewerCallback;
import com.zaltatro.datashow.dataviewer.ForegroundInfo;
import com.zaltatro.datashow.dataviewer.IDataViewer;
import com.zaltatro.datashow.dataviewer.QueryPara;
import com.zaltatro.datashow.dataviewer.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the separate data viewer app's service (action
 * com.zaltatro.datashow.dataviewer.DataViewerService in package com.zaltatro.collectdataviewer),
 * which talks to an analytics back end that is not here. Its caller sets what a user of the viewer
 * app would set (login, visibility, user, label colours) and the records the back end holds; an
 * upload is answered with the records that pair with the uploaded keys.
 */
public class DataViewerService extends IDataViewer.Stub {
    public volatile boolean ready;
    public volatile boolean loggedIn;
    public volatile boolean enabled;
    public volatile boolean visible;
    public volatile UserInfo userInfo;
    public volatile ForegroundInfo foregroundInfo;
    /** What the back end holds. */
    public final List<CollectedData> records = new CopyOnWriteArrayList<>();
    /** Every upload, in order, and what was answered to it. */
    public final List<List<QueryPara>> uploads = new CopyOnWriteArrayList<>();
    public final List<List<CollectedData>> answers = new CopyOnWriteArrayList<>();
    public final List<DataViewerCallback> listeners = new CopyOnWriteArrayList<>();
    public volatile String tag;
    public volatile int reconnects;

    /**
     * Answers every listener with the records whose path and parentPath equal an uploaded key's,
     * and the page's records (type -1).
     */
    @Override
    public void uploadQueryParas(List<QueryPara> queryList) throws RemoteException {
        uploads.add(queryList);
        List<CollectedData> answer = new ArrayList<>();
        for (CollectedData record : records) {
            boolean paired = record.type == -1;
            for (QueryPara key : queryList) {
                paired |= key.path == record.path && key.parentPath == record.parentPath;
            }
            if (paired) {
                answer.add(record);
            }
        }
        answers.add(answer);
        for (DataViewerCallback listener : listeners) {
            listener.collectData(answer);
        }
    }

    @Override
    public void setTag(String sourceTag) {
        tag = sourceTag;
    }

    @Override
    public boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        return foregroundInfo;
    }

    @Override
    public void registerListener(DataViewerCallback callback) {
        listeners.add(callback);
    }

    @Override
    public void unregisterListener(DataViewerCallback callback) {
        for (DataViewerCallback listener : listeners) {
            if (listener.asBinder() == callback.asBinder()) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public void reconnect() {
        reconnects++;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
