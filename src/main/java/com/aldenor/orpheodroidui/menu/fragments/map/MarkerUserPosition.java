package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.aldenor.orpheodroidutils.Color;

/**
 * The user's position on the tile map: a dot in the given colour with a white rim, and, once an
 * accuracy is set, a translucent circle of that radius around it. The view is square and centred
 * on the position, so it grows with the accuracy circle.
 */
public class MarkerUserPosition extends Marker {

    private float accuracy = 0;

    /** Diameter of the dot in pixels, the same on screen at any map scale. */
    private int dotSize;
    private float rimWidth;

    private Paint dotPaint;
    private Paint rimPaint;
    private Paint accuracyPaint;

    public MarkerUserPosition(Context context, int color) {
        super(context);

        // About an eighth of an inch, e.g. 480 dpi gives 60 px.
        dotSize = getResources().getDisplayMetrics().densityDpi / 8;
        rimWidth = dotSize / 8.0f;

        dotPaint = new Paint();
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(color);

        rimPaint = new Paint();
        rimPaint.setStyle(Paint.Style.FILL);
        rimPaint.setAntiAlias(true);
        rimPaint.setColor(android.graphics.Color.WHITE);

        accuracyPaint = new Paint();
        accuracyPaint.setStyle(Paint.Style.FILL);
        accuracyPaint.setAntiAlias(true);
        accuracyPaint.setColor(Color.alterAlpha(color, 0.3f));
    }

    /**
     * Set the accuracy of the position
     *
     * @param accuracy radius of the accuracy circle in meters
     */
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
        requestLayout();
        invalidate();
    }

    @Override
    public void updateSize(float scale) {
        super.updateSize(scale);
        // The dot keeps its size; only the accuracy circle follows the map scale.
        requestLayout();
        invalidate();
    }

    /**
     * Accuracy radius in on-screen pixels, e.g. 10 m * 0.5 px/m * scale 2 = 10 px. It is 0 while
     * the map pixels per meter ratio is not set.
     */
    private float getAccuracyRadius() {
        return (float) (accuracy * ratioMapPixelMeter * scale);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Math.ceil(Math.max(dotSize, 2 * getAccuracyRadius()));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;

        float accuracyRadius = getAccuracyRadius();
        if (accuracyRadius > dotSize / 2.0f) {
            canvas.drawCircle(cx, cy, accuracyRadius, accuracyPaint);
        }

        canvas.drawCircle(cx, cy, dotSize / 2.0f, rimPaint);
        canvas.drawCircle(cx, cy, dotSize / 2.0f - rimWidth, dotPaint);

        super.onDraw(canvas);
    }
}
