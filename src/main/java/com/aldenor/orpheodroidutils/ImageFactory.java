package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFactory {

	/**
	 * Decodes the file at full size. Same as createBitmapFromFilePath(context, path, 1).
	 */
	public static Bitmap createBitmapFromFilePath(Context context, String path) {
		return createBitmapFromFilePath(context, path, 1);
	}

	/**
	 * Decodes the file keeping one pixel in subSampling along each side (BitmapFactory's
	 * inSampleSize, so other values than powers of two are rounded down to a power of two).
	 * Values below 1 count as 1. When memory runs out the sampling is doubled and decoding
	 * retried, up to 32. Returns null when the path is null, the file is missing or it is not an
	 * image; callers check for null. The context is not used.
	 */
	public static Bitmap createBitmapFromFilePath(Context context, String path, int subSampling) {
		if (path == null || !new File(path).isFile()) {
			Log.e("DEBUG", "Image file not found: " + path);
			return null;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, subSampling);
		while (true) {
			// Same decoding as BitmapFactory.decodeFile, but the stream is closed here: decodeFile
			// closes it through libcore internals that Robolectric on Java 17 can only reach
			// with --add-opens java.base/java.io.
			InputStream is = null;
			try {
				is = new FileInputStream(path);
				return BitmapFactory.decodeStream(is, null, options);
			} catch (OutOfMemoryError e) {
				if (options.inSampleSize >= 32) {
					Log.e("DEBUG", "Not enough memory to decode " + path);
					return null;
				}
				options.inSampleSize *= 2;
			} catch (IOException e) {
				Log.e("DEBUG", "Can not read image: " + e.toString());
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Density-independent pixels to pixels with the display density of the context's resources
	 * (1 dp is 1 px at 160 dpi, 2 px at 320 dpi). Callers cast to int when they need whole pixels.
	 */
	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returns the bitmap of a BitmapDrawable as it is; any other drawable is drawn into a new
	 * ARGB_8888 bitmap of its intrinsic size, or 1x1 when it has none (a GradientDrawable without
	 * a size, for instance). The drawable's bounds are changed by the drawing. Null gives null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null)
			return null;

		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		int width = Math.max(1, drawable.getIntrinsicWidth());
		int height = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * New ARGB_8888 copy with the saturation set to 0, keeping the alpha, so a tab icon looks
	 * inactive. The source is left untouched. Null gives null.
	 */
	public static Bitmap toGrayScale(Bitmap bitmap) {
		if (bitmap == null)
			return null;

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		return drawFiltered(bitmap, paint);
	}

	/**
	 * New ARGB_8888 copy in which every pixel takes the given colour and keeps its own alpha
	 * (SRC_IN tint), so the shape of an icon on a transparent background is painted in the active
	 * tab colour. The colour's own alpha scales the result. The source is left untouched. Null
	 * gives null.
	 */
	public static Bitmap toColorScale(Bitmap bitmap, int color) {
		if (bitmap == null)
			return null;

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		return drawFiltered(bitmap, paint);
	}

	/**
	 * The rectangle the ImageView's drawable is drawn in after its scale type or image
	 * matrix is applied, in the view's own coordinates (padding included, so (0,0) is the view's
	 * top-left corner). Parts outside the view are not clipped. Meaningful only after layout; an
	 * empty Rect when there is no drawable.
	 */
	public static Rect getBitmapRectInsideImageView(ImageView imageView) {
		Rect result = new Rect();
		if (imageView == null || imageView.getDrawable() == null)
			return result;

		// ImageView sets the drawable's bounds to its intrinsic size and places it with the image
		// matrix, except for FIT_XY or a drawable without a size, whose bounds are the view's
		// content area and whose matrix is the identity. Mapping the bounds covers both.
		RectF rect = new RectF(imageView.getDrawable().getBounds());
		imageView.getImageMatrix().mapRect(rect);
		rect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
		rect.round(result);
		return result;
	}

	private static Bitmap drawFiltered(Bitmap bitmap, Paint paint) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return result;
	}
}
