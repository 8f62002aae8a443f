/*
 * Builds view trees in a plain activity and checks which views
 * ViewTreeCollector.collectQueryParams picks from the decor view, and in what order. It covers
 * stacked pages, gone parents, non-clickable views that still count because of their container or
 * type, long-click views, and list rows, which must carry their list, position and row.
 */
package com.zaltatro.datashow.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zaltatro.android.common.widget.ScaleAnimatorImageView;
import com.zaltatro.android.common.widget.infiniteloopvp.AutoRunViewPager;
import com.zaltatro.common.base.uiframe.FragmentStackView;
import com.zaltatro.datashow.dataviewer.QueryPara;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewTreeCollectorTest {
    private Activity activity;
    private LinearLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);
    }

    private TextView text(ViewGroup parent, String text, boolean clickable) {
        TextView view = new TextView(activity);
        view.setText(text);
        if (clickable) {
            view.setOnClickListener(v -> { });
        }
        parent.addView(view);
        return view;
    }

    private List<QueryPara> collect() {
        // Runs the pending layout first, so every view is measured before collection.
        shadowOf(Looper.getMainLooper()).idle();
        return ViewTreeCollector.collectQueryParams(activity.getWindow().getDecorView(), true);
    }

    private static List<View> views(List<QueryPara> keys) {
        List<View> views = new ArrayList<>();
        for (QueryPara key : keys) {
            views.add(key.view);
        }
        return views;
    }

    @Test
    public void collectsTheClickableViewsOnShow() {
        FragmentStackView stack = new FragmentStackView(activity);
        root.addView(stack);
        FrameLayout below = new FrameLayout(activity);
        FrameLayout top = new FrameLayout(activity);
        // The stack's later child is the page on top, and only its button is expected. The earlier
        // page's button is left out even though it is clickable.
        stack.addView(below);
        stack.addView(top);
        TextView hiddenPage = text(below, "old page", true);
        TextView topPage = text(top, "new page", true);
        LinearLayout gone = new LinearLayout(activity);
        gone.setVisibility(View.GONE);
        root.addView(gone);
        // A clickable button under a gone parent must be skipped.
        TextView goneButton = text(gone, "gone", true);
        // A plain label with no listener is skipped. The tab, banner page and cover below have no
        // click listener either, yet they are expected.
        TextView label = text(root, "label", false);
        RadioGroup tabs = new RadioGroup(activity);
        root.addView(tabs);
        TextView tab = text(tabs, "tab", false);
        AutoRunViewPager banner = new AutoRunViewPager(activity);
        root.addView(banner);
        TextView bannerPage = text(banner, "banner", false);
        ScaleAnimatorImageView cover = new ScaleAnimatorImageView(activity);
        root.addView(cover, new LinearLayout.LayoutParams(20, 20));
        TextView share = text(root, "share", false);
        // A long-click listener alone is enough for the view to be collected.
        share.setOnLongClickListener(v -> true);

        List<View> views = views(collect());
        // The expected order is the order of the tree walk, top-down.
        assertEquals(Arrays.asList(topPage, tab, bannerPage, cover, share), views);
        assertFalse(views.contains(hiddenPage) || views.contains(goneButton) || views.contains(label));
    }

    @Test
    public void listRowsAndTheirButtonsCarryTheirListAndPosition() {
        final List<TextView> buttons = new ArrayList<>();
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[]{"a", "b"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LinearLayout row = new LinearLayout(activity);
                // Each built row holds one clickable button. Every built button is kept, so the
                // last one belongs to the last row laid out.
                buttons.add(text(row, "like " + getItem(position), true));
                return row;
            }
        });
        // A height of wrap_content lets both rows be laid out.
        root.addView(list, new LinearLayout.LayoutParams(-1, -2));

        List<QueryPara> keys = collect();
        // Two rows and two buttons. Indexes 2 and 3 are the second row and its button, so each row
        // comes right before its own button.
        assertEquals(4, keys.size());
        QueryPara row = keys.get(2);
        QueryPara like = keys.get(3);
        assertSame(list.getChildAt(1), row.view);
        assertEquals(1, row.row);
        assertSame(buttons.get(buttons.size() - 1), like.view);
        assertTrue(like.inList);
        assertSame(list, like.adapterView);
        // The button is tied to the list and to the row it sits in.
        assertSame(list.getChildAt(1), like.dirChild);
        // The button's path must differ from its row's, even though the row takes its place in the
        // list from its position.
        assertNotEquals(row.path, like.path);
    }
}
