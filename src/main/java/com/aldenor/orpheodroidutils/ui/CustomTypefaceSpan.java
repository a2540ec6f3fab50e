package com.aldenor.orpheodroidutils.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws its text with a given Typeface, for example one loaded from an asset, which
 * TypefaceSpan's family name alone cannot reach before API 28. Bold or italic asked for by the
 * text but missing from the typeface is faked, as the platform does. A null typeface leaves the
 * text as it is.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface newType;

	/**
	 * family is passed on to TypefaceSpan and is only what getFamily returns; the typeface is what
	 * is drawn.
	 */
	public CustomTypefaceSpan(String family, Typeface type) {
		super(family);
		this.newType = type;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyCustomTypeFace(ds, newType);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyCustomTypeFace(paint, newType);
	}

	private static void applyCustomTypeFace(Paint paint, Typeface tf) {
		if (tf == null)
			return;

		Typeface old = paint.getTypeface();
		int oldStyle = (old == null) ? Typeface.NORMAL : old.getStyle();
		int fake = oldStyle & ~tf.getStyle();
		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}
		if ((fake & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}
		paint.setTypeface(tf);
	}
}
