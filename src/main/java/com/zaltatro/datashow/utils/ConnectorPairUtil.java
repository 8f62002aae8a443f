/*
 * Collects element rectangles and paths from a page shown in a web view. collectWebViews posts two
 * JavaScript calls to the main thread. The calling thread then polls the shared WebPairHolder
 * every 200 ms until an answer appears or the wait gives up, turns each returned Info into a Views
 * scaled to the view's size, and clears the holder. It must not run on the main thread, because
 * the posted calls could not run while it sleeps and the wait would always time out.
 */
package com.zaltatro.datashow.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.WorkerThread;

import com.zaltatro.common.datacollect.admin.gui.connect.vo.ActionStreamVo.Views;
import com.zaltatro.common.datacollect.util.BaseCollectUtil;
import com.zaltatro.common.datacollect.util.PathUtil;
import com.zaltatro.common.datacollect.view.web.DataCollectWebView;
import com.zaltatro.common.datacollect.view.web.WebPairHolder;
import com.zaltatro.common.datacollect.vo.web.Info;
import com.zaltatro.common.utils.LogUtil;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.List;

/**
 * 连连看ui信息收集 connector pairing util
 */

public class ConnectorPairUtil extends BaseCollectUtil {


    /**
     * Divisor for the page size and position written to each Views; with 2, a 1080 x 1920 view
     * becomes 540 x 960.
     */
    static int pvScale = 2;


    static ConnectorPairHelper helper = new ConnectorPairHelper();


    static class HtmlMsgObj extends WebPairHolder {

    }

    static void requestPageHeight(WebView webView) {
        LogUtil.debug("siganid", "script:javascript:" + "window.js_checker.getHeight(window.innerHeight,window.innerWidth);");
        webView.loadUrl("javascript:" + "window.js_checker.getHeight(window.innerHeight,window.innerWidth);");
    }


    @WorkerThread
    public static List<Views> collectWebViews(final WebView webView) {
        final String script = "javascript:" + "KgCollectWebMobileCall.getStatisticsData('" + "{\"get\" : 1}"
                + "')";

        LogUtil.debug("siganid", "script:" + script);

        // A late answer to an earlier call is dropped, so that only this call's answer is taken.
        WebPairHolder.setWebPairBean(null);
        // WebView calls are posted to the main looper, so the page request runs there while this
        // thread waits.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                requestPageHeight(webView);
                webView.loadUrl(script);
            }
        });

        int[] location = new int[2];
        // 获取在整个屏幕内的绝对坐标 0，左，1上
        webView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];


        List<Views> container = new ArrayList<>();
        int count =0;
        // The wait is at most 21 sleeps of 200 ms, about 4.2 s, because the break comes only when
        // the pre-incremented count reaches 21. An interrupt ends the wait early with the
        // interrupt flag restored.
        while (WebPairHolder.getWebPairBean() == null) {

            LogUtil.debug("siganid", "开启webview等待");
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // cancelled: keep the flag for the caller and stop waiting
                Thread.currentThread().interrupt();
                break;
            }

            if(++count >20 ){
                break;
            }
        }

        //数据校验
        if (WebPairHolder.getWebPairBean() != null) {
            LogUtil.debug("siganid", "开启webview数据分析");

            //本次任务起始坐标y
            int startY = 0;
            // A web view whose top is not at screen y 0 gets a fixed 68 added to every element's
            // y.
            if (y != 0) {
                startY = 68;
            }

            //可用数据转换 完整的webviewpair信息
            List<Info> infoList = WebPairHolder.getWebPairBean().getInfo();
            for (Info info : infoList) {

                float ratiox = DataCollectWebView.ratioX;
                float ratioy = DataCollectWebView.ratioY;


                // Each scale factor is half the view's size (integer-halved) divided by the page
                // ratio. For example, a width of 1080 and ratioX of 3 give 180, so an element 2
                // wide becomes 360.
                float iw = (webView.getView().getWidth() / 2) / ratiox;
                float ih = (webView.getView().getHeight() / 2) / ratioy;

                Views views = new Views();
                // The element's x is truncated to int and shifted by half the view's screen x
                // before scaling.
                int tempX = ((int) info.getX()) + x / 2;
                int tempY = ((int) info.getY()) + startY;
                int tempH = info.getH();
                int tempW = info.getW();
                //缩放组件尺寸
                views.setHeight((int) (tempH * ih));
                views.setWidth((int) (tempW * iw));
                views.setX((int) (tempX * iw));
                views.setY((int) (tempY * ih));


                //page尺寸设定
                int pv_w = webView.getView().getWidth() / pvScale;
                int pv_h = webView.getView().getHeight() / pvScale;
                views.setPv_height(pv_h);
                views.setPv_width(pv_w);
                //page坐标点
                views.setPv_x(x / pvScale);
                views.setPv_y(y / pvScale);

                /*
                 * 元素路径解析
                 * */

                LogUtil.debug("siganid", "info.getOrigin_path():" + info.getOrigin_path());
                // The stored path is the origin path's hash code as text, and the parent path is
                // PathUtil's id for the page URL; the raw strings are kept in the origin fields.
                views.setPath(info.getOrigin_path().hashCode() + "");
                views.setParent_path(PathUtil.getPathId(info.getPage_url()) + "");

                views.setOrigin_path(info.getOrigin_path());
                views.setOrigin_parent_path(info.getPage_url());
                views.setContent(info.getOrigin_content());

                container.add(views);
            }


        }


        // Clearing here leaves the holder empty for the next call whether or not an answer
        // arrived.
        WebPairHolder.setWebPairBean(null);

        return container;
    }


}
