package com.aldenor.orpheodroidutils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the app's font, the asset fonts/default.ttf, keeping the text style (bold,
 * italic) set in the layout. The asset must exist: Typeface.createFromAsset throws otherwise. The
 * layout editor keeps the default font.
 */
public class FontTextView extends TextView {

	public static final String FONT_ASSET = "fonts/default.ttf";

	public FontTextView(Context context) {
		super(context);
		init();
	}

	public FontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		if (isInEditMode())
			return;

		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), FONT_ASSET);
		int style = (getTypeface() != null) ? getTypeface().getStyle() : Typeface.NORMAL;
		setTypeface(typeface, style);
	}
}
