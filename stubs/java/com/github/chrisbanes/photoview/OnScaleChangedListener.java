/*
 * Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview), which no package registry
 * reachable by this project serves. Written from this app's callers only: the listener that
 * PhotoView calls each time the user changes the zoom.
 */
package com.github.chrisbanes.photoview;

public interface OnScaleChangedListener {

	/**
	 * Called after each zoom step.
	 *
	 * @param scaleFactor the factor of this step (above 1 zooms in, below 1 zooms out), not the
	 *                    total scale, which PhotoView.getScale gives
	 * @param focusX      x of the zoom centre, in the view's content coordinates
	 * @param focusY      y of the zoom centre, in the view's content coordinates
	 */
	void onScaleChange(float scaleFactor, float focusX, float focusY);
}
