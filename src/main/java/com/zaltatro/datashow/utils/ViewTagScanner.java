/*
 * Finds views whose tag, stored under a key derived from a caller-given number, is a DataHolder
 * instance, and reports each one as a QueryPara holding only the view. Traversal follows
 * ViewScanner: hidden groups are pruned with ViewScanner.isHidden, and every nested group is
 * visited. DataHolder is resolved by name on each check, so nothing matches when that class is
 * absent, and getColorTag and getTextTag then fall back to 0 and an empty string.
 */
package com.zaltatro.datashow.utils;

import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.common.reflect.ReflectUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.datashow.dataviewer.QueryPara;

import java.util.List;

/**
 * 具有DataHolder的view做为一个整体被传给上层
 *
 */
public class ViewTagScanner {

    public static boolean hasTag(View view, int tag) {
        return isDataHolder(getTagValue(view, tag));
    }

    public static Object getTagValue(View view, int tag) {
        if (view == null) {
            return null;
        }
        // The key is the caller's tag plus a fixed offset, so tag 1 reads key 1610612481.
        return view.getTag(tag + 1610612480);
    }

    public static void collectTagged(View view, List<QueryPara> result, int tag) {
        if (view == null) {
            return;
        }

        // As in ViewScanner, a group root is never tested itself, only its descendants.
        if (view instanceof ViewGroup) {
            collectTaggedChildren((ViewGroup) view, result, tag);
        } else {
            boolean hasTag = hasTag(view, tag);
            if (hasTag) {
                QueryPara para = new QueryPara();
                para.view = view;
                result.add(para);
            }
        }
    }

    private static void collectTaggedChildren(ViewGroup viewGroup, List<QueryPara> result, int tag) {
        if (ViewScanner.isHidden(viewGroup)) {
            return;
        }

        int childcount = viewGroup.getChildCount();
        for (int i = 0; i < childcount; i++) {
            View view = viewGroup.getChildAt(i);
            // Each child is tested before any hidden check of its own; only groups are checked
            // before their children are visited.
            boolean hasTag = hasTag(view, tag);
            if (hasTag) {
                QueryPara para = new QueryPara();
                para.view = view;
                result.add(para);
            }
            // Recursion continues below a tagged group, so a tagged group and the tagged views
            // inside it are all reported.
            if (view instanceof ViewGroup) {
                collectTaggedChildren((ViewGroup) view, result, tag);
            }
        }
    }

    private static boolean isDataHolder(Object tag) {
        if (tag == null) {
            return false;
        }
        Class<?> clzName = null;
        try {
            // The class is looked up on every call. A missing class is logged when debug logging
            // is on and is treated as no match.
            clzName = Class.forName("com.zaltatro.datashow.DataHolder");
        } catch (ClassNotFoundException e) {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("xiaoyu_datashow", e.getMessage());
            }
        }
        if (clzName != null) {
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("xiaoyu_datashow", "clzName:" + clzName.getSimpleName());
            }
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("xiaoyu_datashow", "tag:" + tag.toString());
            }
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("xiaoyu_datashow", "isCatch:" + clzName.isInstance(tag));
            }
            return clzName.isInstance(tag);
        }
        return false;
    }

    public static int getColorTag(Object tag) {
        Class<?> clzName = null;
        try {
            clzName = Class.forName("com.zaltatro.datashow.DataHolder");
        } catch (ClassNotFoundException e) {
        }
        if (clzName != null) {
            // Only an Integer result is used; anything else, null included, gives 0.
            Object val = ReflectUtil.invokeMethod(clzName, "getColor", tag);
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("xiaoyu_datashow", "getColor:" + val);
            }
            if (val != null && val instanceof Integer) {
                return (Integer) val;
            }
        }
        return 0;
    }

    public static String getTextTag(Object tag) {
        Class<?> clzName = null;
        try {
            clzName = Class.forName("com.zaltatro.datashow.DataHolder");
        } catch (ClassNotFoundException e) {
        }
        if (clzName != null) {
            Object val = ReflectUtil.invokeMethod(clzName, "getText", tag);
            if (LogUtil.isDebugEnabled()) {
                LogUtil.debug("xiaoyu_datashow", "getText:" + val);
            }
            // Only a String result is used; anything else gives empty text.
            if (val != null && val instanceof String) {
                return (String) val;
            }
        }
        return "";
    }
}
