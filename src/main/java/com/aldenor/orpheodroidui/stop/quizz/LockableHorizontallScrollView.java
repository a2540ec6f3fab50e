/*
 * A horizontal scroll view whose scrolling can be switched off. While it is disabled, both touch
 * handlers return false without calling the superclass, so drags do not move it.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class LockableHorizontallScrollView extends HorizontalScrollView {

	private boolean mScrollable = true;
	
	public LockableHorizontallScrollView(Context context) {
		super(context);
	}

	public LockableHorizontallScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableHorizontallScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setScrollingEnabled(boolean enabled) { mScrollable = enabled; }
	public boolean isScrollable() { return mScrollable; }

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		return mScrollable && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false while locked means the parent never takes the gesture away from child
		// views.
		return mScrollable && super.onInterceptTouchEvent(event);
	}
}
