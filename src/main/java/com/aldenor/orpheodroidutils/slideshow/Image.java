package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;

/**
 * One image of a gallery or slideshow, filled field by field from an image asset and its
 * properties. Text fields stay null when the asset does not give them.
 */
public class Image {

	public String id;
	public String uri;
	public String title;
	public String description;
	public String legend;
	public String copyright;

	/**
	 * Position in the stop's audio, in milliseconds, at which the image is shown. -1 means none,
	 * which callers test for.
	 */
	public int timecode = -1;

	/**
	 * Set once the image file is downloaded and decoded; null until then.
	 */
	public Bitmap bitmap;
}
