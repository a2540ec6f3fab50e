package com.aldenor.orpheodroidutils.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager for zoomable images. Paging by swipe can be turned off, and the pointer-index errors
 * that ViewPager can throw when a child handles multi-touch (pinch zoom) are swallowed instead of
 * crashing the app.
 */
public class ImageViewPager extends ViewPager {

	private boolean pagingEnabled = true;

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * When false, swipes no longer change the page and touches go to the current page's view only.
	 * setCurrentItem still works. Enabled by default.
	 */
	public void setPagingEnabled(boolean enabled) {
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pagingEnabled)
			return false;
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// "pointerIndex out of range" when a second finger lifts during a pinch.
			return false;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pagingEnabled)
			return false;
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
