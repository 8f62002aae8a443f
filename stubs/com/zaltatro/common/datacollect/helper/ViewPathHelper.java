package com.zaltatro.common.datacollect.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the host's data-collection SDK: the chain of views from the window root down to a
 * view, one "Class[index]" step each. Rows of a list all take index 0, so reused rows share a
 * path and their position tells them apart.
 */
public class ViewPathHelper {
    public static List<String> getPath(View view) {
        LinkedList<String> path = new LinkedList<>();
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            int index = parent instanceof ViewGroup && !(parent instanceof AdapterView)
                    ? ((ViewGroup) parent).indexOfChild(v) : 0;
            path.addFirst(v.getClass().getSimpleName() + "[" + index + "]");
            v = parent instanceof View ? (View) parent : null;
        }
        return path;
    }
}
