package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.aldenor.orpheodroidutils.Color;

/**
 * A round progress indicator: a faint full ring, an arc drawn clockwise from the top over the
 * given percentage, and a short text (such as "42% ") centred inside, all in one colour. The ring
 * is as large as the smaller side of the view.
 */
public class CircleProgress extends View {

	/**
	 * Alpha factor of the full ring behind the progress arc.
	 */
	private static final float TRACK_ALPHA = 0.25f;

	private int progress = 0;
	private int color = android.graphics.Color.WHITE;
	private String text;

	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();

	public CircleProgress(Context context) {
		super(context);
		init();
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircleProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		trackPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets the arc to percent (clamped to 0-100) and the colour of ring, arc and text, then
	 * redraws.
	 */
	public void setProgress(int percent, int color) {
		this.progress = Math.max(0, Math.min(100, percent));
		this.color = color;
		invalidate();
	}

	/**
	 * Text drawn at the centre, or nothing when null. The caller formats it.
	 */
	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(width, height);
		if (diameter <= 0)
			return;

		float stroke = Math.max(2f * getResources().getDisplayMetrics().density, diameter * 0.08f);
		float centerX = getPaddingLeft() + width / 2f;
		float centerY = getPaddingTop() + height / 2f;
		float radius = (diameter - stroke) / 2f;
		arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.alterAlpha(color, TRACK_ALPHA));
		canvas.drawOval(arcRect, trackPaint);

		if (progress > 0) {
			arcPaint.setStrokeWidth(stroke);
			arcPaint.setColor(color);
			canvas.drawArc(arcRect, -90f, 360f * progress / 100f, false, arcPaint);
		}

		if (text != null && text.length() > 0) {
			textPaint.setColor(color);
			textPaint.setTextSize(diameter * 0.25f);
			// Shrink long texts so they stay inside the ring.
			float maxTextWidth = 2f * radius - 2f * stroke;
			float textWidth = textPaint.measureText(text);
			if (textWidth > maxTextWidth && maxTextWidth > 0)
				textPaint.setTextSize(textPaint.getTextSize() * maxTextWidth / textWidth);
			float baseline = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, centerX, baseline, textPaint);
		}
	}
}
