package com.view;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import com.dalverix.ble.velroza.R;
import com.view.cycleviewpager.bean.ADInfo;

import java.util.List;

/**
 * Banner that shows one image at a time with page dots below. It turns the page every setTime ms
 * while wheeling, and on a sideways fling. In cycle mode the caller passes the last image first
 * and the first image last (views.size() == infos.size() + 2): page i of the infos is view i + 1,
 * and the end copies are never shown, since paging wraps around directly. A click on the shown
 * image reports its info and its index in the views list.
 */
public class CycleViewPager extends Fragment {
	private ViewAnimator pages;
	private LinearLayout dots;
	private boolean cycle;
	private boolean wheel;
	private int time = 5000;
	private Handler handler = new Handler();
	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			showPage(pages.getDisplayedChild() + 1);
			handler.postDelayed(this, time);
		}
	};

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_cycle_viewpager, container, false);
		pages = (ViewAnimator) view.findViewById(R.id.cycle_pages);
		dots = (LinearLayout) view.findViewById(R.id.cycle_dots);
		return view;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public boolean isCycle() {
		return cycle;
	}

	public void setData(List<ImageView> views, List<ADInfo> list, final ImageCycleViewListener listener) {
		pages.removeAllViews();
		dots.removeAllViews();
		final GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) <= Math.abs(velocityY))
					return false;
				showPage(pages.getDisplayedChild() + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
		for (int i = 0; i < list.size(); i++) {
			final ADInfo info = list.get(i);
			final int position = cycle ? i + 1 : i;
			ImageView image = views.get(position);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onImageClick(info, position, v);
				}
			});
			image.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});
			pages.addView(image);
			ImageView dot = new ImageView(getActivity());
			dot.setPadding(4, 0, 4, 0);
			dots.addView(dot);
		}
		showPage(0);
	}

	public void setWheel(boolean wheel) {
		this.wheel = wheel;
		handler.removeCallbacks(tick);
		if (wheel)
			handler.postDelayed(tick, time);
	}

	public void setTime(int time) {
		this.time = time;
		setWheel(wheel);
	}

	public void setIndicatorCenter() {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) dots.getLayoutParams();
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		dots.setLayoutParams(params);
	}

	/**
	 * Shows page index of the infos; past either end it wraps around in cycle mode and stops
	 * otherwise.
	 */
	private void showPage(int index) {
		int count = pages.getChildCount();
		if (count == 0)
			return;
		index = cycle ? (index + count) % count : Math.max(0, Math.min(index, count - 1));
		pages.setDisplayedChild(index);
		for (int i = 0; i < count; i++)
			((ImageView) dots.getChildAt(i)).setImageResource(i == index ? R.drawable.widget_dot_on : R.drawable.widget_dot_off);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}
}
