/*
 * Walks an Android view hierarchy and builds a list of QueryPara entries for views that react to
 * clicks, long clicks or adapter item clicks, plus elements reported inside WebViews.
 * collectQueryParams starts a recursive descent. collectGroupChildren skips hidden or off-screen
 * groups, reads each child's listeners by reflection, and hands AdapterView and RecyclerView
 * children to collectAdapterItems. For AdapterViews, collectAdapterItems records item clicks and
 * walks each row with its adapter position. When draw is true, each WebView element also gets a
 * sized placeholder View, which is posted to the UI thread and attached to an overlay FrameLayout
 * on the root view.
 */
package com.zaltatro.datashow.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import com.zaltatro.android.common.utils.PerfTracer;
import com.zaltatro.android.common.widget.ScaleAnimatorImageView;
import com.zaltatro.android.common.widget.infiniteloopvp.AutoRunViewPager;
import com.zaltatro.common.base.uiframe.FragmentStackView;
import com.zaltatro.common.datacollect.admin.gui.connect.vo.ActionStreamVo.Views;
import com.zaltatro.common.datacollect.vo.ActionTypes;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.datashow.R;
import com.zaltatro.datashow.dataviewer.QueryPara;
import com.zaltatro.ktv.framework.common.util.CollectionUtil;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewTreeCollector {
    /**
     * Times the WebView steps; every begin is paired with an end, one of them inside the posted
     * runnable.
     */
    private static PerfTracer logger = new PerfTracer("lzm");

    @WorkerThread
    public static List<QueryPara> collectQueryParams(View rootView, boolean draw) {
        List<QueryPara> list = new ArrayList<>();
        collectViewTree(rootView, list, draw);
        return list;
    }

    /**
     * A non-group root is checked for WebViews and listeners itself, while a group root is only
     * walked, so its own listeners are never recorded.
     */
    private static void collectViewTree(View view, List<QueryPara> list, boolean draw) {
        if (view == null) {
            return;
        }
        if (view instanceof ViewGroup) {
            collectGroupChildren((ViewGroup) view, list, draw);
        } else {

            collectWebViews(view, list, draw);

            int listenerType = getListenerType(view);
            // Type 1 maps to CLICK and 2 to LONG_CLICK; 0 adds nothing.
            if (listenerType == 1 || listenerType == 2) {
                list.add(QueryParaFactory.fromView(view, draw, listenerType==1? ActionTypes.Action.CLICK: ActionTypes.Action.LONG_CLICK));
            }
        }
    }

    /**
     * Scratch rect shared by all calls, filled by getGlobalVisibleRect in shouldSkipView; only
     * that call's boolean result is used.
     */
    private static Rect visibleRect = new Rect();

    /**
     * Children are visited in index order, and for each one the order is: WebView elements, then
     * adapter rows, then the child's own listener, then its descendants. So a list's row entries
     * come before the list's own entry.
     */
    public static void collectGroupChildren(ViewGroup viewGroup, List<QueryPara> list, boolean draw) {
        if (shouldSkipView(viewGroup)) {
            return;
        }

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);

            collectWebViews(child, list, draw);

            if (isListContainer(child)) {
                collectAdapterItems(child, list, draw);
            }

            int listenerType = getListenerType(child);
            if (listenerType == 1 || listenerType == 2) {
                list.add(QueryParaFactory.fromView(child, draw, listenerType==1?ActionTypes.Action.CLICK:ActionTypes.Action.LONG_CLICK));
            }

            // list containers are walked by collectAdapterItems instead
            if (child instanceof ViewGroup && !isListContainer(child)) {
                collectGroupChildren((ViewGroup) child, list, draw);
            }
        }
    }

    private static void collectWebViews(View child, List<QueryPara> list, boolean draw) {
        if (!(child instanceof WebView)) {
            return;
        }
        logger.begin();

        // Yields one Views element per entry reported for this WebView, each becoming one
        // QueryPara.
        final List<Views> webInsideViews = ConnectorPairUtil.collectWebViews((WebView) child);
        logger.end("getWebInsideViews");

        Map<Views, View> placeholders = new HashMap<>();

        for (Views webInsideView : webInsideViews) {
            // Stays null when draw is false, so the factory receives a null view.
            View placeholder = null;
            if (draw) {
                placeholder = createWebViewPlaceholder(child.getContext(), webInsideView);
                placeholders.put(webInsideView, placeholder);
            }
            list.add(QueryParaFactory.fromViews(placeholder, draw, webInsideView));
        }

        // Without draw, nothing needs attaching, so no work is posted.
        if (!draw) {
            return;
        }

        // This begin is ended inside the runnable, so the trace covers both the wait in the UI
        // queue and the attachment.
        logger.begin();

        // placeholders are attached on the UI thread
        child.post(new Runnable() {
            @Override
            public void run() {
                // The overlay is reused across collections, so removeAllViews drops the previous
                // placeholders before the new ones are added in element order. An empty element
                // list leaves the overlay untouched.
                ViewGroup webViewContainer = ensureWebViewContainer(child);
                if (!CollectionUtil.isEmpty(webInsideViews) && webViewContainer != null) {
                    webViewContainer.removeAllViews();
                    for (Views webInsideView : webInsideViews) {
                        webViewContainer.addView(placeholders.get(webInsideView));
                    }
                }
                logger.end("webViewContainer");
            }
        });
    }

    /**
     * Every geometry value of the element is doubled. For example, an element at x=10, y=20 sized
     * 50x30 becomes a 100x60 placeholder with left margin 20 and top margin 40.
     */
    private static View createWebViewPlaceholder(Context context, Views webInsideView) {
        View placeholder = new View(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                webInsideView.getWidth() * 2, webInsideView.getHeight() * 2);
        layoutParams.leftMargin = webInsideView.getX() * 2;
        layoutParams.topMargin = webInsideView.getY() * 2;
        placeholder.setLayoutParams(layoutParams);
        return placeholder;
    }

    // Finds or adds a full-size overlay in the root FrameLayout that holds the web placeholders
    private static ViewGroup ensureWebViewContainer(View view) {
        // Returns null unless the root view is a FrameLayout; in that case the posted runnable
        // attaches nothing.
        if (view == null || view.getRootView() == null) {
            return null;
        }
        if (view.getRootView() instanceof FrameLayout) {
            final FrameLayout container = (FrameLayout) view.getRootView();
            int childCount = container.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                // The connector_root_view id marks the overlay, so repeated calls find and reuse
                // it instead of stacking new ones.
                if (child != null && child.getId() == R.id.connector_root_view) {
                    LogUtil.debug("lzm", "ensureWebViewContainer-already added, pass");
                    return (ViewGroup) child;
                }
            }

            LogUtil.debug("lzm", "ensureWebViewContainer-edit view: " + container);
            final FrameLayout webViewContainer = new FrameLayout(container.getContext());
            webViewContainer.setId(R.id.connector_root_view);
            // Uses the root's pixel size at the moment of the call, not MATCH_PARENT, so the
            // overlay keeps that size afterwards.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    container.getWidth(), container.getHeight());
            // Any ACTION_DOWN clears the placeholders. Returning false leaves the event
            // unconsumed, so it still reaches the views below.
            webViewContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        webViewContainer.removeAllViews();
                    }
                    return false;
                }
            });
            // Added as the last child, so it draws above the root's other children.
            container.addView(webViewContainer, lp);
            LogUtil.debug("lzm", "ensureWebViewContainer-webview container added");
            return webViewContainer;
        }
        return null;
    }

    private static boolean shouldSkipView(View view) {
        // Skips null views, INVISIBLE or GONE views, and views with no part on screen.
        if (view == null
                || view.getVisibility() != View.VISIBLE
                || !view.getGlobalVisibleRect(visibleRect)) {
            return true;
        }

        // only the topmost child of a FragmentStackView is collected
        if (view.getParent() != null && view.getParent() instanceof FragmentStackView) {
            // For a stack with children at indices 0, 1 and 2, indices 0 and 1 are skipped and
            // only 2 is walked.
            ViewGroup parent = (ViewGroup) view.getParent();
            int indexOfChild = parent.indexOfChild(view);
            if (indexOfChild != parent.getChildCount() - 1) {
                LogUtil.debug("lzm", "ignore FragmentStackView child: " + view);
                return true;
            }
        }

        return false;
    }

    // 1: click listener, 2: long click listener, 0: none
    public static int getListenerType(View view) {
        // Custom rules win first, so a RadioButton counts as a click target even without a
        // listener.
        try {
            int customType = getCustomClickType(view);
            if (customType != 0) {
                return customType;
            }

            // Reads the hidden per-view listener info by reflection. If a view never had a
            // listener set, listenerInfo is null, getFieldValue returns null for both fields, and
            // the result is 0.
            Method method = View.class.getDeclaredMethod("getListenerInfo");
            method.setAccessible(true);
            Object listenerInfo = method.invoke(view);
            Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
            Object onClickListenerObj = getFieldValue(listenerInfoClass, "mOnClickListener", listenerInfo);
            if (onClickListenerObj != null) {
                return 1;
            }
            // Checked only after the click listener, so a view with both listeners reports 1.
            Object onLongClickListenerObj = getFieldValue(listenerInfoClass, "mOnLongClickListener", listenerInfo);
            if (onLongClickListenerObj != null) {
                return 2;
            }
        } catch (Exception e) {
        }

        // Also reached when any reflective step throws.
        return 0;
    }

    /**
     * Returns 1 for these widget types and for any direct child of a RadioGroup or
     * AutoRunViewPager; otherwise 0. It never returns 2. Exceptions are logged and give 0.
     */
    private static int getCustomClickType(View view) {
        try {
            if (view instanceof ScaleAnimatorImageView) {
                return 1;
            }
            if (view instanceof RadioButton) {
                return 1;
            }
            if (view.getParent() instanceof RadioGroup) {
                return 1;
            }

            if (view.getParent() instanceof AutoRunViewPager) {
                return 1;
            }
        } catch (Exception e) {
            LogUtil.logException("lzm", e);
        }
        return 0;
    }

    public static boolean isListContainer(View view) {
        return view instanceof AdapterView || view instanceof RecyclerView;
    }

    /**
     * The container's visibility is checked again here, because collectGroupChildren calls this
     * before any check on the child itself.
     */
    public static void collectAdapterItems(View viewParent, List<QueryPara> list, boolean draw) {
        if (shouldSkipView(viewParent)) {
            return;
        }

        if (viewParent instanceof AdapterView) {
            AdapterView adapterView = (AdapterView) viewParent;

            for (int j = 0; j < adapterView.getChildCount(); j++) {
                View child = adapterView.getChildAt(j);

                // The row is passed as both the item and the target. Its position comes from
                // getPositionForView, so it is the adapter position, not the child index: the
                // first visible row of a scrolled list may be position 12.
                list.add(QueryParaFactory.fromEventPath(adapterView, child,
                        child, adapterView.getPositionForView(child), draw, ActionTypes.Action.ITEM_CLICK));

                if (child instanceof ViewGroup) {
                    collectAdapterChildren(child, (ViewGroup) child, adapterView.getPositionForView(child), adapterView, list, draw);
                }
            }
        } else if (viewParent instanceof RecyclerView) {

        }
    }

    /**
     * itemView, itemIndex and adapterContainer stay fixed through the recursion, so every nested
     * target is reported against its row.
     */
    public static void collectAdapterChildren(View itemView, ViewGroup itemParent, int itemIndex, ViewGroup adapterContainer, List<QueryPara> list, boolean draw) {
        if (shouldSkipView(itemParent)) {
            return;
        }

        // A nested list restarts with collectAdapterItems, so its entries carry the inner list's
        // rows, not the outer item.
        if (isListContainer(itemParent)) {
            collectAdapterItems(itemParent, list, draw);
            return;
        }

        // Unlike collectGroupChildren, this loop does no WebView check, and non-group children get
        // no visibility check.
        for (int i = 0; i < itemParent.getChildCount(); i++) {
            View child = itemParent.getChildAt(i);

            int listenerType = getListenerType(child);
            if (listenerType == 1 || listenerType == 2) {
                list.add(QueryParaFactory.fromEventPath(adapterContainer, itemView, child, itemIndex, draw, listenerType==1? ActionTypes.Action.CLICK:ActionTypes.Action.LONG_CLICK));
            }

            if (child instanceof ViewGroup) {
                collectAdapterChildren(itemView, (ViewGroup) child, itemIndex, adapterContainer, list, draw);
            }
        }
    }

    /**
     * Any failure gives null, including a missing field, blocked access, or a null object for an
     * instance field. Callers therefore cannot tell an unset field from an unreadable one.
     */
    public static Object getFieldValue(Class clazz, String fieldName, Object object) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }

}
