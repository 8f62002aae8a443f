/*
 * A floating overlay window that lists text labels on tinted backgrounds and can be dragged around
 * the screen. The constructor inflates the root view and builds the window layout params. show and
 * hide add and remove the root view from the WindowManager. addItem and clearItems fill or empty
 * the item container. Dragging rewrites the shared layoutParams x/y and pushes them to the window
 * through updateLayout.
 */
package com.zaltatro.datashow.dataviewer.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zaltatro.android.lyric.utils.FloatWindowUtils;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.datacollect.DataCollectManager;
import com.zaltatro.common.skinpro.util.ColorFilterProvider;
import com.zaltatro.datashow.R;

public class PageInfoFloat {

    private Context context = KGCommonApplication.getContext();
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private ViewGroup itemContainer;
    private boolean isShown = false;
    private final int touchSlop;

    public PageInfoFloat() {
        initView();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void initView() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
        rootView = LayoutInflater.from(context).inflate(R.layout.data_show_page_info_float, null);
        itemContainer = (ViewGroup) rootView.findViewById(R.id.data_viewer_page_info_item_container);
        rootView.setOnTouchListener(new View.OnTouchListener() {

            // Raw screen coordinates are used because the view moves with the finger, so
            // view-relative coordinates would shift during the drag; the window's position at the
            // press is kept as the base for each move.
            private int startX, startY;
            float downRawX, downRawY;

            public boolean handleTouch(View v, MotionEvent event) {
                boolean handle = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Worked example: pressed at raw (100,200) with the window at (10,20), the
                        // finger moving to (130,190) gives dx=30, dy=-10, so the window goes to
                        // (40,10).
                        int dx = (int) (event.getRawX() - downRawX);
                        int dy = (int) (event.getRawY() - downRawY);
                        layoutParams.x = startX + dx;
                        layoutParams.y = startY + dy;
                        updateLayout();
                        // Once the move goes beyond the touch slop, the touch is cancelled for the children
                        if(Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                        }
                        break;
                    default:
                        break;
                }
                // handle is always false, so the listener never consumes the event and the view's
                // own touch handling still runs.
                return handle;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Any failure in data collection is swallowed so that it cannot stop the drag
                    // handling below.
                    DataCollectManager.getInstance().onTouch(v, event);
                } catch (Throwable e) {
                }
                return handleTouch(v, event);
            }
        });
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_FOCUSABLE leaves key input with the window beneath, and FLAG_KEEP_SCREEN_ON
        // keeps the display awake while the overlay is attached.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // A toast window type is used on API 19 to 24 when FloatWindowUtils reports no float
        // permission is needed; otherwise the phone window type is used.
        if(Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 25 && !FloatWindowUtils.needFloatPermission()) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    public void addItem(String text, int bgColor) {
        // The container is passed as parent only so the item layout's own params resolve; the item
        // is attached explicitly below.
        View item = LayoutInflater.from(context).inflate(R.layout.data_show_page_info_float_item, itemContainer, false);
        TextView textView = (TextView) item.findViewById(R.id.data_viewer_page_info_item);
        textView.setText(text);
        Drawable drawable = textView.getBackground();
        drawable.setColorFilter(ColorFilterProvider.getInstance().getColorFilter(bgColor));
        // The filter tints by bgColor while its alpha channel is applied separately, e.g.
        // 0x80FF0000 gives alpha 128.
        drawable.setAlpha(Color.alpha(bgColor));
        itemContainer.addView(item);
    }

    public void clearItems() {
        itemContainer.removeAllViews();
    }

    public void updateLayout() {
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    public void show() {
        // The isShown flag makes repeated show calls add the view only once, and hide remove it
        // only while it is added.
        if(!isShown) {
            windowManager.addView(rootView, layoutParams);
            isShown = true;
        }
    }

    public void hide() {
        if(isShown) {
            windowManager.removeView(rootView);
            isShown = false;
        }
    }
}
