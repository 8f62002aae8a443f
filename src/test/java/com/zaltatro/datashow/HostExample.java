package com.zaltatro.datashow;

import static com.zaltatro.datashow.PluginHost.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zaltatro.collectdataviewer.DataViewerService;
import com.zaltatro.common.datacollect.vo.ActionTypes;
import com.zaltatro.datashow.dataviewer.CollectedData;
import com.zaltatro.datashow.dataviewer.QueryPara;
import com.zaltatro.datashow.dataviewer.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, as a host app does it: run with {@code mvn -q test -Dtest=HostExample}. A page is shown,
 * the data viewer is installed and logged in with records for some of its views, the plug-in is
 * started, and a finger taps the floating button. Prints what went up and came back, and saves the
 * page with its labels to target/host-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    @Test
    public void tapTheFloatingButton() throws Exception {
        DataViewerService viewer = install();
        viewer.userInfo = new UserInfo(5, "analyst", "analyst");
        HostPage page = start();
        viewer.records.add(record(page.play, ActionTypes.Action.CLICK, 0, 3, "clicks 12.5%"));
        viewer.records.add(record(page.share, ActionTypes.Action.LONG_CLICK, 0, 3, "long 1.0%"));
        viewer.records.add(record(page.row(1), ActionTypes.Action.ITEM_CLICK, 1, 7, "row 2: 3.0%"));

        tap(fab());
        await(() -> viewer.answers.size() == 1 && !overlay(page.row(1)).isEmpty());

        System.out.println("toast: " + toast());
        for (QueryPara key : viewer.uploads.get(0)) {
            System.out.println("uploaded: path=" + key.path + " parentPath=" + key.parentPath
                    + " row=" + key.row + " content=" + key.content);
        }
        for (CollectedData record : viewer.answers.get(0)) {
            System.out.println("answered: path=" + record.path + " type=" + record.type + " text=" + record.text);
        }
        for (View view : new View[]{page.title, page.play, page.download, page.share, page.row(0), page.row(1), page.row(2)}) {
            System.out.println((overlay(view).isEmpty() ? "not labelled: " : "labelled: ")
                    + ((TextView) view).getText());
        }

        View decor = page.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screenshot));
        try (OutputStream out = new FileOutputStream("target/host-example.png")) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/host-example.png");
    }
}
