/*
 * Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which no package registry
 * reachable by this project serves. Written from this app's callers only: the listener that
 * PhotoView gives each single-finger fling on the image.
 */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

	/**
	 * Same arguments as GestureDetector.OnGestureListener.onFling: the down event, the up event
	 * and the velocities in pixels per second. Return true when the fling was handled.
	 */
	boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
