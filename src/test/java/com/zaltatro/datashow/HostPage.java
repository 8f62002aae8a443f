/*
 * Builds a vertical layout of four text views and a three-row list, where only some views react to
 * taps, long presses or item clicks. Tests can therefore tell the views that should be labelled
 * from those that should not.
 */
package com.zaltatro.datashow;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A page of the host app: labelled, clickable views and a list.
 */
public class HostPage extends Activity {
    public LinearLayout root;
    public TextView play;
    public TextView download;
    public TextView share;
    public TextView title;
    public ListView songs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // root must exist before label is called, because label adds each text view to it; the
        // views appear in creation order, with the list last.
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = label("Today's songs");
        play = label("Play all");
        play.setOnClickListener(v -> { });
        download = label("Download");
        download.setOnClickListener(v -> { });
        share = label("Share");
        share.setOnLongClickListener(v -> true);
        songs = new ListView(this);
        songs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{"Song A", "Song B", "Song C"}));
        songs.setOnItemClickListener((parent, view, position, id) -> { });
        root.addView(songs, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(20);
        view.setPadding(16, 16, 16, 16);
        root.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    public View row(int position) {
        // getChildAt counts only the visible children, so the adapter position is shifted by the
        // first visible position; a row scrolled out of view gives null.
        return songs.getChildAt(position - songs.getFirstVisiblePosition());
    }
}
