/*
 * Turns the viewer's callbacks into labels drawn over the host app's views. collectData scans
 * every window's view tree on an io thread and remembers those roots, then on the main thread
 * matches each query parameter against the received data with findText and draws an overlay per
 * match, coloured by parentPath. enterViewMode reuses the remembered roots to put a transparent
 * view on top of each FrameLayout root; while interceptMode is set it consumes touches and keys
 * and highlights the tapped overlay. setActivity and setForegroundInfo must precede collectData.
 */
package com.zaltatro.datashow.dataviewer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.ToastUtil;
import com.zaltatro.datashow.R;
import com.zaltatro.datashow.dataviewer.window.FABRefresh;
import com.zaltatro.datashow.dataviewer.window.FloatingTipWindow;
import com.zaltatro.datashow.utils.ColorGenerator;
import com.zaltatro.datashow.utils.ForegroundOverlay;
import com.zaltatro.datashow.utils.ViewTreeCollector;
import com.zaltatro.datashow.utils.ViewTreeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DataViewerCallbackImpl extends DataViewerCallback.DataViewerCallbackStub {

    private Context context;
    private Activity activity;
    public boolean autoRefresh;
    private FloatingTipWindow dataViewerWindow;
    private ForegroundInfo foregroundInfo;
    // filled on an io thread while enterViewMode may walk it on a binder thread
    private static List<WeakReference<View>> viewRefs = new CopyOnWriteArrayList<>();

    /**
     * Shared by the overlays and the tips in fillCollectedData, so both ask one generator for a
     * parentPath's colour; it is reset before each round of drawing.
     */
    private ColorGenerator colorGenerator = new ColorGenerator();

    public DataViewerCallbackImpl(Context context) {
        this.context = context;
        // One tip window per instance, cleared and refilled on every round.
        dataViewerWindow = new FloatingTipWindow();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void collectData(final List<CollectedData> collectedData) throws RemoteException {
        // Stops the refresh animation first, so it also ends on the early return below.
        stopLoadingAnim();
        // Below API 18, which is Android 4.3, only a toast is shown and nothing is drawn.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ToastUtil.show(context, "仅支持Android 4.3 以上的设备");
            return;
        }
        FABRefresh refresh = FABRefresh.getInstance();
        // Without a FABRefresh instance the overlays default to visible and the user info passed
        // on is null.
        boolean visible = true;
        UserInfo userInfo = null;
        if (refresh != null) {
            visible = refresh.getDataViewer().service.isVisible();
            userInfo = refresh.getDataViewer().service.getUserInfo();
        }
        // Read on the calling thread before the thread hop and captured as finals for the
        // main-thread step.
        final boolean finalVisible = visible;
        final UserInfo finalUserInfo = userInfo;
        // Observable.just("") only starts the chain: the map step runs on an io thread, the
        // subscriber on the main thread, and an error in either lands in the logging action.
        Observable.just("").observeOn(Schedulers.io()).map(new Func1<String, List<QueryPara>>() {
            @Override
            public List<QueryPara> call(String s) {
                List<View> views = ViewTreeUtils.getWindowViews();
                List<QueryPara> queryParas;
                // When getWindowViews returns null only the activity's decor view is scanned, and
                // viewRefs and interceptMode are left as they were.
                if (views == null) {
                    LogUtil.log("jdoe", "DataViewerCallbackImpl-get views failed");
                    queryParas = ViewTreeCollector.collectQueryParams(activity.getWindow().getDecorView(), true);
                } else {
                    queryParas = new ArrayList<>();
                    LogUtil.log("jdoe", "DataViewerCallbackImpl-view size: " + views.size());
                    // Resets interceptMode, so intercept views added in an earlier round stop
                    // consuming touches and keys once the new scan starts.
                    exitViewMode();
                    viewRefs.clear();
                    for (View view : views) {
                        queryParas.addAll(ViewTreeCollector.collectQueryParams(view, true));
                        // Only weak references are kept, so roots collected since this scan are
                        // skipped later by enterViewMode.
                        viewRefs.add(new WeakReference<View>(view));
                    }
                }
                return queryParas;
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<QueryPara>>() {
            @Override
            public void call(List<QueryPara> queryParas) {
                // Old overlays are cleared and colours reset before drawing, so each round shows
                // only the latest data.
                ForegroundOverlay.clearAll();
                colorGenerator.reset();
                ForegroundOverlay.resetClearedViews();
                for (QueryPara queryPara : queryParas) {
                    String text = findText(queryPara, collectedData);
                    if (!TextUtils.isEmpty(text)) {
                        // The same foregroundInfo object is reused for every overlay, with only
                        // its color overwritten per parentPath. It must be set beforehand, which
                        // DataViewerManager.collect does.
                        foregroundInfo.backgroundColor = colorGenerator.getColor(queryPara.parentPath);
                        // finalVisible decides how the overlay is shown; it is true when
                        // FABRefresh had no instance.
                        ForegroundOverlay.addForeground(queryPara, queryPara.view, text, foregroundInfo,
                                finalVisible);
                    }
                }
                ForegroundOverlay.setUserInfo(finalUserInfo);
                // Entries of type -1 are listed as tips in the floating window only when
                // autoRefresh is on. Otherwise the window is hidden.
                if (autoRefresh) {
                    fillCollectedData(collectedData);
                } else {
                    dataViewerWindow.hide();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Failures in either step only reach the log; the loading animation was already
                // stopped at the start.
                LogUtil.log("jdoe", throwable);
            }
        });
    }

    /**
     * Adds a full-size transparent view as the last child of a FrameLayout root so it sits on top
     * and gets touches first. The viewer's own FAB root is skipped, other root types get nothing,
     * and a root whose last child is already the intercept view only has it refocused, so repeated
     * calls never stack views.
     */
    private void addInterceptView(final View view) {
        if (view == null) {
            return;
        }
        if (view.getId() == R.id.dataviewer_fab_root) {
            return;
        }
        if (view instanceof FrameLayout) {
            final FrameLayout layout = (FrameLayout) view;
            if (layout.getChildCount() > 0) {
                View lastView = layout.getChildAt(layout.getChildCount() - 1);
                if (lastView.getId() == R.id.dataviewer_intercept_view) {
                    LogUtil.log("jdoe", "view added, requestFocus: " + lastView.requestFocus());
                    return;
                }
            }
            final View interceptView = new View(context);
            interceptView.setId(R.id.dataviewer_intercept_view);
            // Fixed to the root's width and height in pixels at this moment.
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layout.getWidth(), layout.getHeight());
            // Reused by every touch on this view to hold its position in the window.
            final int location[] = new int[2];
            interceptView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only a press is handled. Event x and y are local to the intercept view, so
                    // its window position is added: a view at (0, 72) tapped at (100, 200) looks
                    // up the overlay at (100, 272).
                    if (interceptMode && event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.getLocationInWindow(location);
                        ForegroundOverlay.DrawableInfo overlay = ForegroundOverlay.getOverlayAt(v.getRootView(), location[0] + event.getX(), location[1] + event.getY());
                        if (overlay != null) {
                            overlay.highlight(true);
                            LogUtil.log("jdoe", "querypara: " + overlay.queryPara);
                        }
                    }
                    // Returning interceptMode consumes every touch while the mode is on and lets
                    // touches through once it is off.
                    return interceptMode;
                }
            });
            interceptView.setFocusable(true);
            interceptView.setFocusableInTouchMode(true);
            // Focus lets the key listener below receive key events, which are consumed the same
            // way while interceptMode is on.
            LogUtil.log("jdoe", "interceptView requestFocus: " + interceptView.requestFocus());

            interceptView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int i, KeyEvent keyEvent) {
                    LogUtil.log("jdoe", "onKey: " + i + ", event: " + keyEvent);
                    return interceptMode;
                }
            });
            // Added through post so the child is inserted on the view's own thread, since
            // enterViewMode can run on a binder thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    layout.addView(interceptView, params);
                    LogUtil.log("jdoe", "insert interceptView to: " + view);
                }
            });
        }
    }

    /**
     * Static, so all instances share it and every intercept view's listeners read the same flag.
     */
    private static boolean interceptMode;

    private void fillCollectedData(List<CollectedData> collectedData) {
        // Tips from the previous round are removed first.
        dataViewerWindow.clearTips();
        for (CollectedData data : collectedData) {
            // Entries of type -1 have no overlay from findText. They only appear here as
            // text tips.
            if (data.type == -1) {
                dataViewerWindow.addTip(data.text, colorGenerator.getColor(data.parentPath));
            }
        }
        // Shown and relaid out even when no entry has type -1.
        dataViewerWindow.show();
        dataViewerWindow.updateLayout();
    }

    @Override
    public void showMessage(String msg) throws RemoteException {
        stopLoadingAnim();
        // Uses the application context rather than the stored one for the toast.
        ToastUtil.show(KGCommonApplication.getContext(), msg);
    }

    @Override
    public void stopLoading() throws RemoteException {
        stopLoadingAnim();
    }

    @Override
    public void updateVisibility() throws RemoteException {
        FABRefresh.updateVisibility();
    }

    @Override
    public void enterViewMode() throws RemoteException {
        // success is true when at least one remembered root is still alive. Example: with two
        // roots and one collected, the other gets an intercept view and the mode turns on; with
        // none left, or none stored yet, the mode stays off and the service is asked to reconnect.
        boolean success = false;
        for (WeakReference<View> weakReference : viewRefs) {
            View view = weakReference.get();
            if (view != null) {
                addInterceptView(view);
                success = true;
            }
        }
        if (success) {
            interceptMode = true;
            ToastUtil.show(context, "进入查看标签边界模式");
        } else {
            ToastUtil.show(context, "请点击刷新按钮后再重新打开查看标签边界功能");
            refreshDataViewer();
        }
    }

    private void exitViewMode() {
        // Does nothing while the mode is off, so the toast and reconnect happen once per exit.
        if (interceptMode) {
            interceptMode = false;
            ToastUtil.show(context, "退出查看标签边界模式");
            refreshDataViewer();
        }
    }

    private void refreshDataViewer() {
        FABRefresh fabRefresh = FABRefresh.getInstance();
        if (fabRefresh != null) {
            try {
                // A failing reconnect is only printed; with no FABRefresh instance nothing
                // happens.
                fabRefresh.getDataViewer().service.reconnect();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查找具体内容
     */
    private String findText(QueryPara queryPara, List<CollectedData> collectedData) {
        for (CollectedData data : collectedData) {
            // path and parentPath must always match. type adds extra keys: 3 adds none, 3|8=11
            // adds content, 3|4=7 adds row, and 15 adds both. Any other value, including -1,
            // never matches here. The first matching entry wins. An empty result makes the caller
            // draw nothing.
            if (queryPara.path == data.path && queryPara.parentPath == data.parentPath) {
                // the type bits tell which of the extra keys must match as well
                switch (data.type) {
                    case 3:
                        return data.text;
                    case 11:
                        if (queryPara.content == data.content) {
                            return data.text;
                        }
                        break;
                    case 15:
                        if (queryPara.content == data.content && queryPara.row == data.row) {
                            return data.text;
                        }
                        break;
                    case 7:
                        if (queryPara.row == data.row) {
                            return data.text;
                        }
                        break;
                }
            }
        }
        return "";
    }

    public void setForegroundInfo(ForegroundInfo foregroundInfo) {
        this.foregroundInfo = foregroundInfo;
    }

    public void stopLoadingAnim() {
        // No-op when FABRefresh has no instance.
        FABRefresh fabRefresh = FABRefresh.getInstance();
        if (fabRefresh != null) {
            fabRefresh.stopAnim();
        }
    }
}
