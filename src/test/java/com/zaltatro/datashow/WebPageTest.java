/*
 * Checks the plug-in against a web page. A WebView subclass answers the collection script by
 * handing a fixed element list to WebPairHolder. The stub viewer service holds one record that
 * pairs with that element. Tapping the floating button must upload the element's key and place one
 * labelled placeholder as wide as the element, and a touch on the container must remove it.
 */
package com.zaltatro.datashow;

import static com.zaltatro.datashow.PluginHost.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.smtt.sdk.WebView;
import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.common.datacollect.util.PathUtil;
import com.zaltatro.common.datacollect.view.web.DataCollectWebView;
import com.zaltatro.common.datacollect.view.web.WebPairHolder;
import com.zaltatro.common.datacollect.vo.web.Info;
import com.zaltatro.datashow.dataviewer.CollectedData;
import com.zaltatro.datashow.dataviewer.QueryPara;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageTest {
    private static final String URL = "https://m.example.com/album";
    /**
     * Its selector hashes to the record's path set below, and its text "Buy" hashes to the content
     * the test expects in the uploaded key.
     */
    private static final Info BUY = new Info(10, 5, 50, 20, "body>div#buy", URL, "Buy");

    /** The host's web view: its page answers the collection script through WebPairHolder. */
    static class HostWebView extends WebView {
        /**
         * While this is null, loads pass through unanswered. It is volatile so the test thread's
         * write is seen wherever loadUrl runs.
         */
        volatile List<Info> page;

        HostWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            super.loadUrl(url);
            // Only the collection script's call is answered, and only once a page is set; every
            // other URL loads as usual.
            if (page != null && url.startsWith("javascript:KgCollectWebMobileCall")) {
                // the page's inner size in CSS pixels, one to one with the view's at this density
                DataCollectWebView.ratioX = getWidth();
                DataCollectWebView.ratioY = getHeight();
                // Publishes the canned elements as the pair bean that the collector reads in place
                // of a real page's answer.
                WebPairHolder.setWebPairBean(new WebPairHolder.WebPairBean(page));
            }
        }
    }

    private DataViewerService viewer;
    private HostPage page;
    private HostWebView web;

    @Before
    public void setUp() throws Exception {
        // install gives the stub service the plug-in binds to, and start gives the host activity
        // that the web view joins.
        viewer = install();
        page = start();
        web = new HostWebView(page);
        // The view goes in at index 0, full width and 100 px high, and idle lets layout give it
        // that size before the frame is patched.
        page.root.addView(web, 0, new LinearLayout.LayoutParams(-1, 100));
        idle();
        // Robolectric's WebView provider drops setFrame, which Chromium's passes on to the view
        web.getView().setRight(web.getWidth());
        web.getView().setBottom(web.getHeight());
    }

    @Test
    public void webPageElementsAreUploadedAndGetPlaceholders() throws Exception {
        // The page must be set before the tap so that the script's answer carries BUY.
        web.page = Collections.singletonList(BUY);
        CollectedData record = new CollectedData();
        // The record's path and parentPath equal the key the plug-in should upload for BUY, so the
        // service's pairing answers with this one record.
        record.path = "body>div#buy".hashCode();
        record.parentPath = PathUtil.getPathId(URL);
        record.type = 3;
        record.text = "buy 2.0%";
        viewer.records.add(record);
        tap(fab());
        // Waits until one answer has come back and the container holds exactly one placeholder
        // with a non-empty overlay.
        await(() -> viewer.answers.size() == 1 && container() != null && container().getChildCount() == 1
                && !overlay(container().getChildAt(0)).isEmpty());

        QueryPara key = null;
        for (QueryPara uploaded : viewer.uploads.get(0)) {
            // Keeps the last uploaded key whose path is the selector's hash.
            key = uploaded.path == "body>div#buy".hashCode() ? uploaded : key;
        }
        assertEquals(PathUtil.getPathId(URL), key.parentPath);
        assertEquals("Buy".hashCode(), key.content);
        // the element's 50 CSS pixels
        assertEquals(50, container().getChildAt(0).getLayoutParams().width);

        // A down event at (1, 1) on the container must clear every placeholder.
        touch(container(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(0, container().getChildCount());
    }

    private ViewGroup container() {
        // Returns null until the plug-in adds its root view to the decor, which the wait above
        // allows for.
        return (ViewGroup) page.getWindow().getDecorView().findViewById(R.id.connector_root_view);
    }
}
