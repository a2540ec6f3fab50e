package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that is always as tall as it is wide. The side is the dimension the parent fixes
 * (match_parent or a size): the width in a grid column, the height in a horizontal strip; the
 * smaller one when both are fixed, or when neither is and the content decides.
 */
public class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int side = squareSide(widthMeasureSpec, heightMeasureSpec);
		if (side < 0)
			side = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(side, side);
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
