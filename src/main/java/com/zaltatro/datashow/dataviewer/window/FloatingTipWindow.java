/*
 * Shows a draggable overlay window that holds a stack of colored text tips above other apps. The
 * constructor builds the window parameters, inflates the root layout and attaches a touch listener
 * that moves the window with the finger. show and hide add or remove the root view through the
 * WindowManager, and a flag makes repeated calls do nothing. addTip and clearTips change the inner
 * container whether or not the window is shown.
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

import com.zaltatro.android.lyric.utils.WindowTypeUtil;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.skinpro.engine.SkinEngine;
import com.zaltatro.datashow.R;

public class FloatingTipWindow {
	private WindowManager windowManager;
	private View rootView;
	private ViewGroup container;
	private WindowManager.LayoutParams layoutParams;
	private Context context;
	private boolean added = false;
	private final int touchSlop;

	public FloatingTipWindow() {
		context = KGCommonApplication.getContext();
		initView();
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
	}

	private void initView() {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		initLayoutParams();
		rootView = LayoutInflater.from(context).inflate(R.layout.dataviewer_window_floating_tip, null);
		container = rootView.findViewById(R.id.container);
		// The listener uses raw screen coordinates because the view moves with the window while
		// dragging. The new position is the window origin saved on ACTION_DOWN plus the finger's
		// travel; for example, a start x of 100 and a 30 px drag to the right put layoutParams.x
		// at 130.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			private float downRawX;
			private float downRawY;
			private int startX;
			private int startY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downRawX = event.getRawX();
						downRawY = event.getRawY();
						startX = layoutParams.x;
						startY = layoutParams.y;
						break;
					case MotionEvent.ACTION_MOVE:
						int deltaX = (int) (event.getRawX() - downRawX);
						int deltaY = (int) (event.getRawY() - downRawY);
						layoutParams.x = startX + deltaX;
						layoutParams.y = startY + deltaY;
						updateLayout();

						// Once the drag passes the touch slop, the event is rewritten as a cancel.
						// Because the listener returns false, the view's own handling then sees a
						// cancel instead of a move, so a drag does not end as a click.
						if (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)
							event.setAction(MotionEvent.ACTION_CANCEL);
						break;
				}
				return false;
			}
		});
	}
	

	private void initLayoutParams() {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
		// the drag arithmetic relies on.
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.format = PixelFormat.TRANSLUCENT;

		// TYPE_TOAST is used only from KitKat up to but not including N_MR1, and only when
		// WindowTypeUtil does not report it as unsupported; every other case falls back to
		// TYPE_PHONE.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !WindowTypeUtil.isToastTypeUnsupported())
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		else
			layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
	}
	

	public void addTip(String text, int color) {
		View view = LayoutInflater.from(context).inflate(R.layout.dataviewer_window_floating_tip_item, container, false);
		TextView textView = view.findViewById(R.id.bg_tv);
		textView.setText(text);
		Drawable drawable = textView.getBackground();
		SkinEngine.getInstance();
		// The background takes the color's RGB through the skin engine's color filter, and its
		// alpha is set separately from the color's alpha channel.
		drawable.setColorFilter(SkinEngine.getColorFilter(color));
		drawable.setAlpha(Color.alpha(color));
		container.addView(view);
	}

	public void clearTips() {
		container.removeAllViews();
	}

	public void updateLayout() {
		windowManager.updateViewLayout(rootView, layoutParams);
	}
	

	public void show() {
		if (added)
			return;
		windowManager.addView(rootView, layoutParams);
		added = true;
	}

	public void hide() {
		if (!added)
			return;
		windowManager.removeView(rootView);
		added = false;
	}
}
