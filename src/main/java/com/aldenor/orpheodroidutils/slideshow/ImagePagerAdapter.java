package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one bitmap per page in a zoomable PhotoView. A null entry in the list gives an empty page
 * (an image not downloaded yet). Pages are rebuilt on every notifyDataSetChanged, so the list can
 * be changed in place or replaced with setBitmaps.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private final Context context;
	private List<Bitmap> bitmaps;
	private View.OnClickListener onClickListener;
	private OnScaleChangedListener onScaleChangedListener;
	private OnSingleFlingListener onSingleFlingListener;
	private boolean imageFullScreen = false;
	private String imageScalingType;

	/**
	 * The pages currently instantiated by the pager, by position.
	 */
	private final SparseArray<PhotoView> views = new SparseArray<PhotoView>();

	public ImagePagerAdapter(Context context, List<Bitmap> bitmaps) {
		this(context, bitmaps, null, null);
	}

	public ImagePagerAdapter(Context context, List<Bitmap> bitmaps, View.OnClickListener onClickListener) {
		this(context, bitmaps, onClickListener, null);
	}

	/**
	 * The click listener gets a single tap on a page and the scale listener every zoom change.
	 * Both may be null. A null list counts as empty.
	 */
	public ImagePagerAdapter(Context context, List<Bitmap> bitmaps, View.OnClickListener onClickListener,
			OnScaleChangedListener onScaleChangedListener) {
		this.context = context;
		this.bitmaps = (bitmaps != null) ? bitmaps : new ArrayList<Bitmap>();
		this.onClickListener = onClickListener;
		this.onScaleChangedListener = onScaleChangedListener;
	}

	/**
	 * The adapter's own list, not a copy: changes made to it show after notifyDataSetChanged.
	 */
	public List<Bitmap> getBitmaps() {
		return bitmaps;
	}

	/**
	 * Replaces the list (null counts as empty). Call notifyDataSetChanged afterwards.
	 */
	public void setBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = (bitmaps != null) ? bitmaps : new ArrayList<Bitmap>();
	}

	/**
	 * True: images fill their page and are cropped (CENTER_CROP). False (the default): the whole
	 * image is shown (FIT_CENTER). A recognised scaling type takes precedence over this flag.
	 * Applies to the pages already shown too.
	 */
	public void setImageFullScreen(boolean imageFullScreen) {
		this.imageFullScreen = imageFullScreen;
		applyToViews();
	}

	/**
	 * The stop property gallery_image_scaling_type, ignoring case: "fit xy", "fit center",
	 * "center crop", or "auto height" (stretched to the page like "fit xy", as the card lists do).
	 * Null or any other value leaves the choice to setImageFullScreen. Applies to the pages
	 * already shown too.
	 */
	public void setImageScalingType(String imageScalingType) {
		this.imageScalingType = imageScalingType;
		applyToViews();
	}

	/**
	 * Listener for a single tap on any page, existing pages included. Null removes it.
	 */
	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
		applyToViews();
	}

	/**
	 * Listener given every fling on a page, existing pages included. Null (the default) leaves
	 * flings to the pager.
	 */
	public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
		this.onSingleFlingListener = onSingleFlingListener;
		applyToViews();
	}

	/**
	 * Zooms the page at position back to its unzoomed fit, if that page is currently built.
	 */
	public void resetScaleImage(int position) {
		PhotoView photoView = views.get(position);
		if (photoView != null)
			photoView.reset();
	}

	@Override
	public int getCount() {
		return bitmaps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(context);
		photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		Bitmap bitmap = (position < bitmaps.size()) ? bitmaps.get(position) : null;
		if (bitmap != null) {
			photoView.setImageBitmap(bitmap);
		} else {
			photoView.setImageDrawable(null);
		}
		applyTo(photoView);

		container.addView(photoView);
		views.put(position, photoView);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		if (views.get(position) == object)
			views.remove(position);
	}

	/**
	 * Every page is rebuilt on notifyDataSetChanged, since bitmaps can be inserted or filled in at
	 * any position.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	private void applyToViews() {
		for (int i = 0; i < views.size(); i++) {
			applyTo(views.valueAt(i));
		}
	}

	private void applyTo(PhotoView photoView) {
		photoView.setScaleType(getPageScaleType());
		photoView.setOnClickListener(onClickListener);
		photoView.setOnScaleChangeListener(onScaleChangedListener);
		photoView.setOnSingleFlingListener(onSingleFlingListener);
	}

	private ImageView.ScaleType getPageScaleType() {
		if (imageScalingType != null) {
			if (imageScalingType.equalsIgnoreCase("fit xy") || imageScalingType.equalsIgnoreCase("auto height")) {
				return ImageView.ScaleType.FIT_XY;
			} else if (imageScalingType.equalsIgnoreCase("fit center")) {
				return ImageView.ScaleType.FIT_CENTER;
			} else if (imageScalingType.equalsIgnoreCase("center crop")) {
				return ImageView.ScaleType.CENTER_CROP;
			}
		}
		return imageFullScreen ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER;
	}
}
