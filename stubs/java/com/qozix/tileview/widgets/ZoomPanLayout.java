/*
 * Stand-in for ZoomPanLayout of TileView 2.x (com.qozix.tileview.widgets), a library that no
 * package registry reachable by this project serves. Written from this app's callers only, not
 * from the library's source.
 *
 * What it does: a ViewGroup over a content area of setSize(width, height) pixels shown at a
 * scale. Every child is laid out over the whole scaled content (width * scale by height * scale),
 * centred when smaller than the view, and the view scrolls over it. One finger pans (with fling),
 * two fingers pinch-zoom around their focus, a double tap zooms in twice around the tap. The scale
 * stays within setScaleLimits, and never below what the MinimumScaleMode asks for: FILL covers
 * the whole view, FIT shows the whole content. Subclasses hear each change in onScaleChanged.
 */
package com.qozix.tileview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Scroller;

public class ZoomPanLayout extends ViewGroup {

    /**
     * How far the content may be zoomed out, on top of the lower scale limit.
     */
    public enum MinimumScaleMode {
        /** The content always covers the whole view (it may be cropped on one side). */
        FILL,
        /** The whole content can be shown at once (with empty bands on one side). */
        FIT
    }

    private static final int SLIDE_DURATION_MS = 400;

    private int baseWidth;
    private int baseHeight;
    private float scale = 1f;
    private float minScale = 0f;
    private float maxScale = 1f;
    private MinimumScaleMode minimumScaleMode = MinimumScaleMode.FILL;

    private boolean isDragging;
    private boolean isScaling;

    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    public ZoomPanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    // ==========================================================================
    // SIZE AND SCALE
    // ==========================================================================

    /**
     * Size of the content at scale 1, in pixels.
     */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        constrainScale();
        requestLayout();
    }

    public void setScaleLimits(float min, float max) {
        minScale = min;
        maxScale = max;
        constrainScale();
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        minimumScaleMode = mode;
        constrainScale();
    }

    public float getScale() {
        return scale;
    }

    /**
     * Sets the scale, brought within the limits. The content point at the centre of the view
     * stays there (as far as the scroll bounds allow).
     */
    public void setScale(float newScale) {
        setScaleFromFocus(newScale, getWidth() / 2f, getHeight() / 2f);
    }

    /**
     * Called after every scale change, with the new and the former scale. Does nothing here.
     */
    public void onScaleChanged(float currentScale, float previousScale) {
    }

    /**
     * The lowest scale allowed now: the lower limit, raised to what the minimum scale mode needs
     * once both the view and the content have a size.
     */
    private float getEffectiveMinScale() {
        if (getWidth() == 0 || getHeight() == 0 || baseWidth == 0 || baseHeight == 0) {
            return minScale;
        }
        float scaleX = getWidth() / (float) baseWidth;
        float scaleY = getHeight() / (float) baseHeight;
        float modeMin = minimumScaleMode == MinimumScaleMode.FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        return Math.max(minScale, modeMin);
    }

    private float constrain(float value) {
        float min = getEffectiveMinScale();
        // When the mode needs more than the upper limit, the mode wins.
        float max = Math.max(maxScale, min);
        return Math.max(min, Math.min(max, value));
    }

    private void constrainScale() {
        setScale(scale);
    }

    private void applyScale(float newScale) {
        float previous = scale;
        scale = newScale;
        requestLayout();
        invalidate();
        onScaleChanged(scale, previous);
    }

    /**
     * Zooms to newScale keeping the content point under (focusX, focusY), in view coordinates,
     * at the same place on screen.
     */
    private void setScaleFromFocus(float newScale, float focusX, float focusY) {
        float previous = scale;
        float constrained = constrain(newScale);
        if (constrained == previous) {
            return;
        }
        if (previous <= 0) {
            // No content point to keep: the content had no size.
            applyScale(constrained);
            scrollTo(getScrollX(), getScrollY());
            return;
        }
        double contentX = (getScrollX() + focusX - contentOffsetX()) / previous;
        double contentY = (getScrollY() + focusY - contentOffsetY()) / previous;
        applyScale(constrained);
        scrollTo((int) Math.round(contentOffsetX() + contentX * constrained - focusX),
                (int) Math.round(contentOffsetY() + contentY * constrained - focusY));
    }

    protected int getScaledWidth() {
        return Math.round(baseWidth * scale);
    }

    protected int getScaledHeight() {
        return Math.round(baseHeight * scale);
    }

    protected int getBaseWidth() {
        return baseWidth;
    }

    protected int getBaseHeight() {
        return baseHeight;
    }

    /** Left margin of the content when it is narrower than the view (it is centred). */
    private int contentOffsetX() {
        return Math.max(0, (getWidth() - getScaledWidth()) / 2);
    }

    private int contentOffsetY() {
        return Math.max(0, (getHeight() - getScaledHeight()) / 2);
    }

    // ==========================================================================
    // SCROLL
    // ==========================================================================

    private int getMaxScrollX() {
        return Math.max(0, getScaledWidth() - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, getScaledHeight() - getHeight());
    }

    /**
     * Scrolls, kept within the content.
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    /**
     * Scrolls with an animation so that content pixel (x, y) at the current scale ends at the
     * top-left corner.
     */
    protected void slideToPixel(int x, int y) {
        scroller.forceFinished(true);
        int targetX = Math.max(0, Math.min(x, getMaxScrollX()));
        int targetY = Math.max(0, Math.min(y, getMaxScrollY()));
        scroller.startScroll(getScrollX(), getScrollY(), targetX - getScrollX(), targetY - getScrollY(), SLIDE_DURATION_MS);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.isFinished()) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
        if (scroller.isFinished()) {
            onPanEnded();
        } else {
            postInvalidateOnAnimation();
        }
    }

    /**
     * True while a finger drag, a pinch, a fling or a slide is moving the content.
     */
    protected boolean isPanning() {
        return isDragging || isScaling || !scroller.isFinished();
    }

    /**
     * Called when the content stops moving. Does nothing here.
     */
    protected void onPanEnded() {
    }

    // ==========================================================================
    // LAYOUT
    // ==========================================================================

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int childWidthSpec = MeasureSpec.makeMeasureSpec(getScaledWidth(), MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(getScaledHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = contentOffsetX();
        int top = contentOffsetY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(left, top, left + getScaledWidth(), top + getScaledHeight());
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The minimum scale depends on the view size. It is applied after this layout pass.
        post(new Runnable() {
            @Override
            public void run() {
                constrainScale();
                scrollTo(getScrollX(), getScrollY());
            }
        });
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // ==========================================================================
    // TOUCH
    // ==========================================================================

    /**
     * Every event goes through the gesture detectors, including those a child (a marker) handles,
     * so a drag or a pinch that starts on a child still moves the content.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            boolean wasMoving = isDragging || isScaling;
            isDragging = false;
            isScaling = false;
            if (wasMoving && scroller.isFinished()) {
                onPanEnded();
            }
        }
        return handled;
    }

    /**
     * Takes the events from the children once the content is being dragged or pinched.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isDragging || isScaling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void startMoving() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (isScaling || e2.getPointerCount() > 1) {
                return false;
            }
            if (!isDragging) {
                isDragging = true;
                startMoving();
            }
            scrollBy(Math.round(distanceX), Math.round(distanceY));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (isScaling) {
                return false;
            }
            scroller.fling(getScrollX(), getScrollY(), -Math.round(velocityX), -Math.round(velocityY),
                    0, getMaxScrollX(), 0, getMaxScrollY());
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            setScaleFromFocus(scale * 2f, e.getX(), e.getY());
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            scroller.forceFinished(true);
            startMoving();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            setScaleFromFocus(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }
}
