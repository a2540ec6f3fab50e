/*
 * Stand-in for MarkerLayout of TileView 2.x (com.qozix.tileview.markers), a library that no
 * package registry reachable by this project serves. Written from this app's callers only, not
 * from the library's source.
 *
 * What it does: the layer of TileView that holds the markers. Each marker keeps its own size
 * (its LayoutParams width and height, wrap_content by default) and sits at its content position
 * times the current scale, moved by its anchor times its own size (an anchor of -0.5, -0.5 puts
 * the marker's centre on the point).
 */
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class MarkerLayout extends ViewGroup {

    private static final float DEFAULT_ANCHOR_X = -0.5f;
    private static final float DEFAULT_ANCHOR_Y = -1f;

    private float scale = 1f;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    /**
     * Adds view at content pixel (x, y). A null anchor takes the default: horizontally centred,
     * bottom edge on the point. A width and height the view already had are kept.
     */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        LayoutParams params = current != null
                ? new LayoutParams(current.width, current.height)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.x = x;
        params.y = y;
        params.anchorX = anchorX != null ? anchorX : DEFAULT_ANCHOR_X;
        params.anchorY = anchorY != null ? anchorY : DEFAULT_ANCHOR_Y;
        addView(view, params);
        return view;
    }

    /**
     * Removes view if it is one of the markers; does nothing otherwise.
     */
    public void removeMarker(View view) {
        if (view.getParent() == this) {
            removeView(view);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                ViewGroup.LayoutParams params = child.getLayoutParams();
                child.measure(childSpec(params.width, width), childSpec(params.height, height));
            }
        }
    }

    /** A marker is not limited by the map: wrap_content measures it freely. */
    private static int childSpec(int size, int parentSize) {
        if (size == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (size == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                int left = (int) Math.round(params.x * scale + params.anchorX * width);
                int top = (int) Math.round(params.y * scale + params.anchorY * height);
                child.layout(left, top, left + width, top + height);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params.width, params.height);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * A marker's size (width, height) and place: content pixel (x, y) at scale 1, and the anchor
     * as fractions of the marker's own size.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public double x;
        public double y;
        public float anchorX = DEFAULT_ANCHOR_X;
        public float anchorY = DEFAULT_ANCHOR_Y;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
