/*
 * Intercepts sideways drags on the list. A touch down records its point and hides any control
 * already shown. A move that passes the touch slop and is more horizontal than vertical then shows
 * the delete control of the row under the down point. shown holds the single visible control, so
 * at most one row shows its control at a time.
 */
package com.widget.swipelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.dalverix.ble.velroza.R;

/**
 * ListView whose rows show their delete control (id item_delete) after a sideways swipe to the
 * left; a swipe to the right or a new touch on the list hides it again.
 */
public class CustomSwipeListView extends ListView {
	private float downX;
	private float downY;
	private View shown;

	public CustomSwipeListView(Context context) {
		super(context);
	}

	public CustomSwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			showDelete(null);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				// The row is found from the down point, not the current one, and its adapter
				// position is converted to a child index.
				int position = pointToPosition((int) downX, (int) downY);
				View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
				showDelete(dx < 0 && row != null ? row.findViewById(R.id.item_delete) : null);
				// The list receives a cancel event so its own scrolling and press state stop while
				// this class handles the swipe.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void showDelete(View delete) {
		if (shown != null)
			shown.setVisibility(View.GONE);
		shown = delete;
		if (shown != null)
			shown.setVisibility(View.VISIBLE);
	}
}
