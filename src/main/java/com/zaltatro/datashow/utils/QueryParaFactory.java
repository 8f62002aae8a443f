/*
 * Builds QueryPara lookup keys for a view in one of two ways. It either turns the view into a
 * ViewEventVo and reads the path, parent path, content and row from its payload, or copies them
 * from a Views record taken from the data stream. View references are stored only when keepView is
 * true, and inList is set only by fromEventPath with a non-null pager.
 */
package com.zaltatro.datashow.utils;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.common.datacollect.admin.gui.connect.vo.ActionStreamVo.Views;
import com.zaltatro.common.datacollect.helper.ViewPathHelper;
import com.zaltatro.common.datacollect.pair.vo.Payload;
import com.zaltatro.common.datacollect.vo.ActionTypes;
import com.zaltatro.common.datacollect.vo.ViewEventVo;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.datashow.dataviewer.QueryPara;

import java.util.List;

/**
 * 根据 View 或数据流中的 Views 生成 QueryPara
 */
class QueryParaFactory {
    public static QueryPara fromView(View view, boolean keepView, ActionTypes.Action type) {
        // With no pager or target and position 0, the result is never marked inList and holds only
        // the view itself when kept.
        return fromEventPath(null, null, view, 0, keepView, type);
    }

    /**
     * viewAtSequencePosition supplies both the path and the event; viewPager and targetView only
     * feed inList, adapterView and dirChild.
     */
    public static QueryPara fromEventPath(ViewGroup viewPager, View targetView, View viewAtSequencePosition, int sequencePosition, boolean keepView, ActionTypes.Action type) {
        List path = ViewPathHelper.getPath(viewAtSequencePosition);

        ViewEventVo viewEventVo;
        // Only ITEM_CLICK events carry the sequence position.
        if (type == ActionTypes.Action.ITEM_CLICK) {
            viewEventVo = new ViewEventVo(type, path, viewAtSequencePosition, sequencePosition);
        } else {
            viewEventVo = new ViewEventVo(type, path, viewAtSequencePosition);
        }

        QueryPara queryPara = new QueryPara();
        Payload payload = viewEventVo.toPairVo().getPayload();
        queryPara.path = payload.getEvent_info().getPath();
        queryPara.parentPath = payload.getEvent_info().getParent_path();
        queryPara.content = payload.getEvent_info().getContent();
        // inList depends on the pager alone, while the view references are kept only when
        // keepView is true.
        if (viewPager != null) {
            queryPara.inList = true;
        }
        queryPara.row = payload.getEvent_info().getRow();
        if (keepView) {
            queryPara.view = viewAtSequencePosition;
            queryPara.adapterView = viewPager;
            queryPara.dirChild = targetView;
        }
        return queryPara;
    }

    public static QueryPara fromViews(View view, boolean keepView, Views views) {
        QueryPara queryPara = new QueryPara();
        // Paths arrive as strings here. Unparsable or null text becomes 0, and the parse error is
        // logged.
        queryPara.path = parseLongOrZero(views.getPath());
        queryPara.parentPath = parseLongOrZero(views.getParent_path());
        // Content is keyed by the string's hash code, or 0 for null or empty text; inList is not
        // set on this path.
        queryPara.content = TextUtils.isEmpty(views.getContent()) ? 0 : views.getContent().hashCode();
        queryPara.row = views.getRow();
        if (keepView) {
            queryPara.view = view;
        }
        return queryPara;
    }

    private static long parseLongOrZero(String text) {
        long longValue = 0;
        try {
            longValue = Long.parseLong(text);
        } catch (Exception e) {
            LogUtil.printException("lzm", e);
        }
        return longValue;
    }
}
