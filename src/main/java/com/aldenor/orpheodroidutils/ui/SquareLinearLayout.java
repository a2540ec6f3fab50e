package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A LinearLayout that is always as tall as it is wide, its children laid out in that square. The
 * side is the dimension the parent fixes (the width in a grid column); the smaller one when both
 * are fixed, or when neither is and the children decide.
 */
public class SquareLinearLayout extends LinearLayout {

	public SquareLinearLayout(Context context) {
		super(context);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int side = squareSide(widthMeasureSpec, heightMeasureSpec);
		if (side < 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			side = Math.min(getMeasuredWidth(), getMeasuredHeight());
		}
		// Measured again with the square as exact size so the children fill the square.
		int squareSpec = View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY);
		super.onMeasure(squareSpec, squareSpec);
	}

	/**
	 * The side imposed by the specs, capped by an AT_MOST limit on the other side; -1 when neither
	 * spec is EXACTLY.
	 */
	private static int squareSide(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY)
			return Math.min(widthSize, heightSize);
		if (widthMode == View.MeasureSpec.EXACTLY)
			return (heightMode == View.MeasureSpec.AT_MOST) ? Math.min(widthSize, heightSize) : widthSize;
		if (heightMode == View.MeasureSpec.EXACTLY)
			return (widthMode == View.MeasureSpec.AT_MOST) ? Math.min(widthSize, heightSize) : heightSize;
		return -1;
	}
}
