/*
 * Walks a view tree and returns a QueryPara for each view it treats as interactive. When a
 * positive tag is given, it instead returns one for each view carrying a DataHolder tag, found
 * through ViewTagScanner. Hidden groups are pruned, and AdapterView and RecyclerView rows are
 * reported as list items with their adapter positions. Clickable views nested in a row carry that
 * row's list context, and elements inside WebViews come from descriptors fetched through
 * ConnectorPairUtil. With useCache, results keep view references, and WebView elements are
 * mirrored as placeholder views in an overlay on the root FrameLayout, added later on the UI
 * thread.
 */
package com.zaltatro.datashow.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zaltatro.android.common.utils.TimeRecorder;
import com.zaltatro.android.common.widget.ScaleAnimatorImageView;
import com.zaltatro.android.common.widget.infiniteloopvp.AutoRunViewPager;
import com.zaltatro.common.base.uiframe.FragmentStackView;
import com.zaltatro.common.datacollect.DataCollector;
import com.zaltatro.common.datacollect.action.Action;
import com.zaltatro.common.datacollect.admin.gui.connect.vo.ActionStreamVo.Views;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.datashow.R;
import com.zaltatro.datashow.dataviewer.QueryPara;
import com.zaltatro.ktv.framework.common.util.CollectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewScanner {

    /**
     * Times the WebView element fetch and the overlay rebuild. The second span starts before
     * posting, so it also includes the wait in the message queue.
     */
    private static TimeRecorder logger = new TimeRecorder("qyt");
    /**
     * Scratch rectangle that every isHidden call overwrites, so isHidden must not run on two
     * threads at once.
     */
    private static Rect visibleRect = new Rect();

    /**
     * useCache is passed on as keepView, so it decides both whether each QueryPara holds view
     * references and whether WebView overlays are drawn.
     */
    public static List<QueryPara> collectQueryParas(View root, boolean useCache, int tag) {
        List<QueryPara> result = null;
        if (tag > 0) {
            result = collectTaggedParas(root, useCache, tag);
        } else {
            result = new ArrayList<QueryPara>();
            collectViews(root, result, useCache);
        }
        return result;
    }

    private static List<QueryPara> collectTaggedParas(View root, boolean useCache, int tag) {
        ArrayList<QueryPara> result = new ArrayList<QueryPara>();
        ViewTagScanner.collectTagged(root, result, tag);
        return result;
    }

    /**
     * Only a non-group root is click-checked here; when the root is a group, only its descendants
     * are checked, never the group itself.
     */
    private static void collectViews(View view, List<QueryPara> result, boolean useCache) {
        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {
            collectFromGroup((ViewGroup) view, result, useCache);
        } else {
            collectWebViews(view, result, useCache);
            int type = getClickType(view);
            if (type == 1 || type == 2) {
                result.add(QueryParaBuilder.buildQueryPara(view, useCache, type == 1 ? Action.Type.CLICK : Action.Type.LONG_CLICK));
            }
        }
    }

    public static void collectFromGroup(ViewGroup viewGroup, List<QueryPara> result, boolean useCache) {
        // A hidden group is skipped together with all its descendants, so nothing under an
        // invisible or off-screen container is reported.
        if (isHidden(viewGroup)) {
            return;
        }
        int childcount = viewGroup.getChildCount();
        for (int i = 0; i < childcount; i++) {
            View view = viewGroup.getChildAt(i);
            collectWebViews(view, result, useCache);
            // List rows are reported separately, and the container view itself is still
            // click-checked just below.
            if (isContainerView(view)) {
                collectAdapterChildren(view, result, useCache);
            }

            int type = getClickType(view);
            if (type == 1 || type == 2) {
                result.add(QueryParaBuilder.buildQueryPara(view, useCache, type == 1 ? Action.Type.CLICK : Action.Type.LONG_CLICK));
            }

            if (!(view instanceof ViewGroup)) {
                continue;
            }

            if (isContainerView(view)) { // recyclerview和adapterview类型是viewgroup，上面已单独处理
                continue;
            }

            collectFromGroup((ViewGroup) view, result, useCache);
        }
    }

    /*
     * 收集webview中内嵌的view
     */
    private static void collectWebViews(View view, List<QueryPara> result, boolean useCache) {
        if (!(view instanceof WebView)) {
            return;
        }
        logger.start();
        final List<Views> webViews = ConnectorPairUtil.getWebInsideViews((WebView) view);
        logger.end("getWebInsideViews");
        final Map<Views, View> viewsByWebView = new HashMap<Views, View>();
        // Each descriptor yields one QueryPara. Without useCache no placeholder is made and the
        // QueryPara gets no view.
        for (Views webView : webViews) {
            View v = null;
            if (useCache) {
                v = createWebInsideView(view.getContext(), webView);
                viewsByWebView.put(webView, v);
            }
            result.add(QueryParaBuilder.buildQueryParaFromViews(v, useCache, webView));
        }

        /*
         * 将搜集到的view绘制上去
         */
        if (!useCache) {
            // Without useCache nothing is drawn and the overlay is left as it was.
            return;
        }
        logger.start();
        final WebView webview = (WebView) view;
        // Posting runs the overlay update on the WebView's UI thread after this scan has returned.
        webview.post(new Runnable() {

            @Override
            public void run() {
                ViewGroup container = ensureWebViewContainer(webview);
                if (!CollectionUtil.isEmpty(webViews) && container != null) {
                    // The overlay is cleared and rebuilt from this scan's placeholders; an empty
                    // result leaves the previous placeholders in place.
                    container.removeAllViews();
                    for (Views views : webViews) {
                        container.addView(viewsByWebView.get(views));
                    }
                }
                logger.end("webViewContainer");
            }
        });
    }

    private static View createWebInsideView(Context context, Views webView) {
        View v = new View(context);
        // Every descriptor dimension is doubled. An element at x 10, y 20 sized 100 by 40 becomes
        // a 200 by 80 view with margins 20 and 40.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(webView.getWidth() * 2, webView.getHeight() * 2);
        params.leftMargin = webView.getX() * 2;
        params.topMargin = webView.getY() * 2;
        v.setLayoutParams(params);
        return v;
    }

    private static ViewGroup ensureWebViewContainer(View child) {
        // Placeholders are positioned by FrameLayout margins, so any root that is not a
        // FrameLayout returns null and nothing is drawn.
        if (child == null || child.getRootView() == null
                || !(child.getRootView() instanceof FrameLayout)) {
            return null;
        }
        final FrameLayout editView = (FrameLayout) child.getRootView();
        int childcount = editView.getChildCount();
        // Only direct children of the root are searched. The overlay is therefore created once and
        // found again by its id on later scans.
        for (int i = 0; i < childcount; i++) {
            View child1 = editView.getChildAt(i);
            if (child1 != null && child1.getId() == R.id.web_view_container) {
                LogUtil.log("qyt", "ensureWebViewContainer-already added, pass");
                return (ViewGroup) child1; // 已经加过了
            }
        }

        LogUtil.log("qyt", "ensureWebViewContainer-edit view: " + editView);
        final FrameLayout container = new FrameLayout(editView.getContext());
        container.setId(R.id.web_view_container);
        // Sized to the root's width and height at creation time.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(editView.getWidth(), editView.getHeight());
        container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Touches on the overlay are still reported to DataCollector; any error it
                    // throws is swallowed so that touch handling continues.
                    DataCollector.getInstance().onTouchEvent(v, event);
                } catch (Throwable throwable) {
                }
                return handleTouch(v, event);
            }

            private boolean handleTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The first touch-down clears every placeholder, and returning false leaves
                    // the event unconsumed by this listener.
                    container.removeAllViews();
                }
                return false;
            }
        });

        // Added after the root's existing children, so the overlay draws above them.
        editView.addView(container, params);
        LogUtil.log("qyt", "ensureWebViewContainer-webview container added");
        return container;
    }

    public static boolean isHidden(View view) {
        // A view counts as hidden when it is null, is not VISIBLE, or has no part on screen.
        boolean isHidden = view == null || view.getVisibility() != View.VISIBLE
                || !view.getGlobalVisibleRect(visibleRect);
        // Inside a FragmentStackView only the last child counts as visible: with three children,
        // those at index 0 and 1 are hidden.
        if (!isHidden && view.getParent() != null && (view.getParent() instanceof FragmentStackView)) {
            ViewGroup parent = (ViewGroup) view.getParent();
            isHidden = parent.indexOfChild(view) != parent.getChildCount() - 1;
            if (isHidden) {
                LogUtil.log("qyt", "ignore FragmentStackView child: "
                        + view);
            }
        }
        return isHidden;
    }

    /*
     * 点击返回1， 长按2， 其他0
     */
    public static int getClickType(View view) {
        try {
            // Class-based rules take precedence over listener inspection, and they only ever
            // report a click.
            int clickType = getTypeByClass(view);
            if (clickType != 0) {
                return clickType;
            }

            // Reads the view's listener holder through non-public framework members; any
            // reflective failure lands in the catch and returns 0.
            Method method = View.class.getDeclaredMethod("getListenerInfo");
            method.setAccessible(true);
            Object listenerInfo = method.invoke(view);
            Class clz = Class.forName("android.view.View$ListenerInfo");
            Object clickListener = getFieldValue(clz, "mOnClickListener", listenerInfo);
            // A click listener takes precedence, so a view with both listeners reports 1.
            if (clickListener != null) {
                return 1;
            } else {
                Object longClickListener = getFieldValue(clz, "mOnLongClickListener",
                        listenerInfo);
                if (longClickListener != null) {
                    return 2;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /*
     * 带有默认点击的类型
     */
    private static int getTypeByClass(View view) {
        try {
            // These types count as clickable whatever listeners they have; children of a radio
            // group or auto-run pager match through their direct parent.
            if (view instanceof ScaleAnimatorImageView) {
                return 1;
            } else if (view instanceof RadioButton) {
                return 1;
            } else if (view.getParent() instanceof RadioGroup) {
                return 1;
            } else if (view.getParent() instanceof AutoRunViewPager) {
                return 1;
            }
        } catch (Exception e) {
            // A null view throws at getParent; it is logged here and the method returns 0.
            LogUtil.logException("qyt", e);
        }
        return 0;
    }

    public static boolean isContainerView(View view) {
        return view instanceof AdapterView<?> || view instanceof RecyclerView;
    }

    /**
     * Reports each attached row of a list as a LIST_ITEM, then searches the row for clickable
     * views. Only on-screen rows exist as children, so off-screen items are never reported.
     */
    public static void collectAdapterChildren(View adapterView, List<QueryPara> paras, boolean useCache) {
        if (isHidden(adapterView)) {
            return;
        }
        if (adapterView instanceof AdapterView<?>) {
            int count = ((AdapterView<?>) adapterView).getChildCount();
            for (int i = 0; i < count; i++) {
                View child = ((AdapterView<?>) adapterView).getChildAt(i);
                // Child index and adapter position differ once the list scrolls: if item 5 is the
                // first visible row, child 0 gets position 5.
                QueryPara queryPara = QueryParaBuilder.buildQueryParaAt((ViewGroup) adapterView, child, child, ((AdapterView<?>) adapterView).getPositionForView(child), useCache,
                        Action.Type.LIST_ITEM);
                paras.add(queryPara);
                if (child instanceof ViewGroup) {
                    int position = ((AdapterView<?>) adapterView).getPositionForView(child);
                    collectNestedChildren(child, (ViewGroup) child, position, (ViewGroup) adapterView, paras, useCache);
                }
            }
        } else if (adapterView instanceof RecyclerView) {
            int count = ((RecyclerView) adapterView).getChildCount();
            for (int i = 0; i < count; i++) {
                View child = ((RecyclerView) adapterView).getChildAt(i);
                int position = 0;
                // Without a layout manager every row falls back to position 0.
                if (((RecyclerView) adapterView).getLayoutManager() != null) {
                    position = ((RecyclerView) adapterView).getLayoutManager().getPosition(child);
                }
                QueryPara queryPara = QueryParaBuilder.buildQueryParaAt((ViewGroup) adapterView, child, child, position, useCache, Action.Type.LIST_ITEM);
                paras.add(queryPara);
                if (child instanceof ViewGroup) {
                    collectNestedChildren(child, (ViewGroup) child, position, (ViewGroup) adapterView, paras, useCache);
                }
            }
        }
    }

    /**
     * adapterViewChild and position stay fixed through the recursion, so every clickable view deep
     * inside a row reports the row and the list it belongs to.
     */
    public static void collectNestedChildren(View adapterViewChild, ViewGroup viewGroup, int position, ViewGroup adapterView, List<QueryPara> paras, boolean useCache) {
        if (isHidden(viewGroup)) {
            return;
        }
        if (isContainerView(viewGroup)) { // 遇到嵌套的AdapterView, 按AdapterView处理
            // A nested list's rows get that list's own positions and adapter view, not the outer
            // row's.
            collectAdapterChildren(viewGroup, paras, useCache);
            return;
        }
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            int type = getClickType(child);
            if (type == 1 || type == 2) {
                QueryPara queryPara = QueryParaBuilder.buildQueryParaAt(adapterView, adapterViewChild, child, position, useCache,
                        type == 1 ? Action.Type.CLICK : Action.Type.LONG_CLICK);
                paras.add(queryPara);
            }
            // Groups are searched whether or not they are clickable themselves, so a clickable row
            // element and its clickable children are all reported.
            if (child instanceof ViewGroup) {
                collectNestedChildren(adapterViewChild, (ViewGroup) child, position, adapterView, paras, useCache);
            }
        }
    }

    /**
     * Class.getDeclaredField sees the class's own fields, the protected long-click one included.
     * Any failure returns null, which getClickType reads as no listener.
     */
    public static Object getFieldValue(Class clz, String name, Object target) {
        try {
            Field field = clz.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
        }
        return null;
    }
}
