package com.zaltatro.common.datacollect.vo;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zaltatro.common.datacollect.helper.ViewPathHelper;
import com.zaltatro.common.datacollect.pair.vo.PairVo;
import com.zaltatro.common.datacollect.pair.vo.Payload;
import com.zaltatro.common.datacollect.util.PathUtil;

import java.util.List;

/**
 * Stand-in for the host's data-collection SDK: an action on a view and its keys. path comes from
 * the action and the view's chain, parentPath from the list the view lies in or else from its
 * page, content from its text, row from its position in the list.
 */
public class ViewEventVo {
    private final Payload payload;

    public ViewEventVo(ActionTypes.Action type, List path, View view) {
        this(type, path, view, listOf(view) == null ? 0 : listOf(view).getPositionForView(view));
    }

    public ViewEventVo(ActionTypes.Action type, List path, View view, int position) {
        AdapterView<?> list = listOf(view);
        String parent = list != null ? TextUtils.join("/", ViewPathHelper.getPath(list))
                : view.getContext().getClass().getName();
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        payload = new Payload(PathUtil.getPathId(type + ":" + TextUtils.join("/", path)),
                PathUtil.getPathId(parent), TextUtils.isEmpty(text) ? 0 : text.toString().hashCode(), position);
    }

    private static AdapterView<?> listOf(View view) {
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p instanceof AdapterView) {
                return (AdapterView<?>) p;
            }
        }
        return null;
    }

    public PairVo toPairVo() {
        return new PairVo(payload);
    }
}
