/*
 * Turns a view into a QueryPara holding the path, parent path, content and row values used to
 * identify it. buildQueryParaAt builds an ActionVo from the view's hierarchy chain and reads these
 * values from its pair payload. buildQueryParaFromViews copies them from an element descriptor.
 * keepView decides whether view references are stored in the result.
 */
package com.zaltatro.datashow.utils;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.zaltatro.common.datacollect.action.Action;
import com.zaltatro.common.datacollect.admin.gui.connect.vo.ActionStreamVo.Views;
import com.zaltatro.common.datacollect.pair.vo.Payload;
import com.zaltatro.common.datacollect.util.ViewHierarchyUtil;
import com.zaltatro.common.datacollect.vo.ActionVo;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.datashow.dataviewer.QueryPara;

import java.util.List;

class QueryParaBuilder {
    public static QueryPara buildQueryPara(View view, boolean keepView, Action.Type type) {
        // Outside a list: there is no adapter view or row and the position is 0, so inList stays
        // false.
        return buildQueryParaAt(null, null, view, 0, keepView, type);
    }

    public static QueryPara buildQueryParaAt(ViewGroup adapterView, View dirChild, View view, int position, boolean keepView, Action.Type type) {
        ActionVo viewVo = null;
        List actions = ViewHierarchyUtil.getViewChain(view);
        // Only LIST_ITEM actions pass the position into ActionVo; for other types the position
        // argument is not used.
        if (type == Action.Type.LIST_ITEM) {
            viewVo = new ActionVo(type, actions, view, position);
        } else {
            viewVo = new ActionVo(type, actions, view);
        }

        Payload payload = viewVo.toPairVo().getPayload();
        QueryPara para = new QueryPara();
        para.path = payload.getEvent_info().getPath();
        para.parentPath = payload.getEvent_info().getParent_path();
        para.content = payload.getEvent_info().getContent();
        // inList depends only on adapterView being present, not on the action type, so clicks
        // nested inside a row also count as in a list.
        if (adapterView != null) {
            para.inList = true;
        }
        para.row = payload.getEvent_info().getRow();
        if (keepView) {
            para.view = view;
            para.adapterView = adapterView;
            para.dirChild = dirChild;
        }
        return para;
    }

    public static QueryPara buildQueryParaFromViews(View view, boolean keepView, Views views) {
        QueryPara para = new QueryPara();
        para.path = parseLongOrZero(views.getPath());
        para.parentPath =parseLongOrZero( views.getParent_path());
        // Empty or null content maps to 0 and other content to its string hash; for example "abc"
        // gives 96354.
        para.content = TextUtils.isEmpty(views.getContent()) ? 0 : views.getContent().hashCode();
        para.row = views.getRow();
        if (keepView) {
            para.view = view;
        }
        return para;
    }

    /**
     * Unparseable or null input such as "abc" is logged and returns 0; "42" returns 42.
     */
    private static long parseLongOrZero(String string) {
        try {
            return Long.parseLong(string);
        } catch (Exception e) {
            LogUtil.logException("qyt", e);
            return 0;
        }
    }
}
