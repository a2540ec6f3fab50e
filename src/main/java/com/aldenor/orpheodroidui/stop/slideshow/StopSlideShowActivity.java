/*
 * Shows a tour stop's images in a swipeable pager, with a sliding description panel, arrows and a
 * dot indicator. The theme sets the styling and flags, and the stop's own properties can override
 * them. onCreate binds the views and calls loadData, which sets up the background, colours and
 * flags and attaches an empty adapter. Images then arrive one by one from
 * downloadStopSlideShowAssets; each decoded bitmap is stored on its matching Image, and
 * initSlideShow rebuilds the pager on the UI thread while keeping the current page. The
 * page-change listener keeps the description, arrows and image scale in step and is also called by
 * hand after each rebuild.
 */
package com.aldenor.orpheodroidui.stop.slideshow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.GalleryActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * mStop, mTour, images and the sliding panel fields are not declared here; they are used as
 * inherited state, and images holds the slide list by position.
 */
public class StopSlideShowActivity extends GalleryActivity {

	ImagePagerAdapter imagePagerAdapter;
	/**
	 * When true, this extra cancels both the fullscreen and the scaling settings that loadData
	 * takes from the stop's properties.
	 */
	public final static String EXTRA_FORCE_IMAGE_TO_FIT = "EXTRA_FORCE_IMAGE_TO_FIT";

	private ImageView mBackground;
	private ImageViewPager mViewPager;
	private CircleIndicator mIndicator;
	private ImageView arrowLeft;
	private ImageView arrowRight;
	private ViewPager.OnPageChangeListener onPageChangeListener;

	private IDataPersistence dataPersistence;
	/**
	 * These are the defaults; a theme property can replace them, and a stop property then
	 * overrides the theme.
	 */
	private boolean displayBubbles = true;
	private boolean displayArrows = false;
	private boolean forceImageToFit;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// When the device is a visioguide, we disable the POWER BUTTON by sending a CLOSE_SYSTEM_DIALOG
		if (VisioguideManager.isVisioguide(this)) {
			// Nothing is sent when focus comes back; only the loss of focus to another window
			// triggers the broadcast.
			if (getResources().getBoolean(R.bool.visio_disable_power_button)) {
				if (!hasFocus) {
					Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set layout
		setContentView(R.layout.stop_slideshow);

		// Set app title
		mActionBar.setTitle(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "app_name_title_bar"));
		// This is read before loadData runs, because loadData checks it when it configures the
		// adapter.
		forceImageToFit = getIntent().getBooleanExtra(StopSlideShowActivity.EXTRA_FORCE_IMAGE_TO_FIT, false);

		mBackground = findViewById(R.id.stop_slideshow_background_imageview);
		mViewPager = findViewById(R.id.stop_slideshow_viewpager);
		mIndicator = findViewById(R.id.stop_slideshow_indicator);
		slidingContentDescription = findViewById(R.id.stop_slideshow_sliding_content_textview);
		slidingUpPanelLayout = findViewById(R.id.stop_slideshow_sliding_panel);
		slidingContent = findViewById(R.id.stop_slideshow_sliding_content);
		slidingContentImage = findViewById(R.id.stop_slideshow_sliding_content_image);
		slidingContentScrollView = findViewById(R.id.stop_slideshow_sliding_content_scroll_view);
		arrowLeft = findViewById(R.id.stop_slideshow_arrow_left);
		arrowRight = findViewById(R.id.stop_slideshow_arrow_right);

		// This must come after every findViewById above, since loadData colours slidingContent and
		// its children and sets the adapter on mViewPager.
		loadData();

		// Setup slidinguppanel
		slidingUpPanelLayout.setOverlayed(true);
		slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
		ScrollableViewHelper scrollableViewHelper = new ScrollableViewHelper();
		slidingUpPanelLayout.setScrollableViewHelper(scrollableViewHelper);
		slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				// The arrow image turns to 270 degrees when the panel is expanded and to 90 when
				// it is collapsed; any other state leaves it as it is.
				if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					slidingContentImage.setRotation(270);
				} else if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					slidingContentImage.setRotation(90);
					// Collapsing scrolls the text back to the top so the next expansion starts at
					// the beginning.
					slidingContentScrollView.scrollTo(0, 0);
				}
			}
		});

		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At page 0 this asks for -1; the ViewPager clamps it to the valid range, and the
				// arrow is disabled there anyway.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			}
		});

		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
		});

		onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				updateDescription(position);

				if (arrowLeft != null && arrowRight != null) {
					// With three images, page 0 disables left, page 2 disables right and page 1
					// enables both; with a single image both arrows are disabled.
					if (position == 0) {
						arrowLeft.setEnabled(false);
					} else {
						arrowLeft.setEnabled(true);
					}
					if (position == images.size() - 1) {
						arrowRight.setEnabled(false);
					} else {
						arrowRight.setEnabled(true);
					}
				}

				if(imagePagerAdapter != null)
					imagePagerAdapter.resetScaleImage(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};

		mViewPager.addOnPageChangeListener(onPageChangeListener);

		// Downloads start last, once onPageChangeListener exists, because each finished image ends
		// in initSlideShow, which calls that listener.
		downloadStopSlideShowAssets();

	}

	private void loadData() {

		dataPersistence = new DataFilesPersistence(this);

		// The background is loaded only when the theme has an asset URI for it; without one, the
		// layout's own background stays.
		if (ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image") != null)
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image"), new PersistenceHandler() {
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if (source != null) {
						Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopSlideShowActivity.this, source.getFilePath());
						if (bmp != null) {
							mBackground.setImageBitmap(bmp);
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});

		mActionBar.setTitle(mStop.getTitle());

		if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color") != null) {
			slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
		}

		if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color") != null) {
			slidingContentDescription.setTextColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
			slidingContentImage.setColorFilter(ThemeManager.getInstance().getProperty("theme_gallery_image_description_text_color"));
		}

		if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null) {
			// Boolean.parseBoolean gives true only for "true" in any case; any other text turns
			// the flag off.
			displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
		}

		if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null) {
			displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
		}

		// Stop properties are applied after the theme's, so they win; names match without regard
		// to case, and a later duplicate overrides an earlier one.
		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			for (Property prp : mStop.getPropertySet().getList()) {
				if (prp.getName().equalsIgnoreCase("gallery_display_bubbles")) {
					displayBubbles = Boolean.parseBoolean(prp.getProperty());
				} else if (prp.getName().equalsIgnoreCase("gallery_display_arrows")) {
					displayArrows = Boolean.parseBoolean(prp.getProperty());
				}
			}
		}

		// Each Image here may still lack a bitmap; downloads fill them in by asset id.
		images = TourMLManager.getInstance().getImages(mTour, mStop);

		// The adapter starts with no bitmaps, so the pager stays empty until the first download
		// triggers initSlideShow.
		imagePagerAdapter = new ImagePagerAdapter(this, new ArrayList<Bitmap>(), new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap on an image shows the description panel if it is INVISIBLE; from any other
				// visibility it becomes INVISIBLE.
				if (slidingContent.getVisibility() == View.INVISIBLE) {
					slidingContent.setVisibility(View.VISIBLE);
				} else {
					slidingContent.setVisibility(View.INVISIBLE);
				}
			}
		});

		String showImageFullscreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
		// Only "true", in any case, turns fullscreen on; a missing value or any other text turns
		// it off.
		if (showImageFullscreen != null && showImageFullscreen.toLowerCase().equals("true"))
			imagePagerAdapter.setImageFullScreen(true);
		else
			imagePagerAdapter.setImageFullScreen(false);

		String imageScaling = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
		if(imageScaling != null)
			imagePagerAdapter.setImageScalingType(imageScaling);

		// This runs after both stop settings so that the extra takes precedence over them.
		if (forceImageToFit) {
			imagePagerAdapter.setImageFullScreen(false);
			imagePagerAdapter.setImageScalingType(null);
		}

		mViewPager.setAdapter(imagePagerAdapter);
	}

	private void downloadStopSlideShowAssets() {
		DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {

			@Override
			public void onStartDownload() {

			}

			@Override
			public void onDownloadedAsset(final DownloadAsset downloadAsset) {

				// Downloads for assets whose usage is not "image" do not touch the slideshow.
				if (!downloadAsset.getAssetRef().getUsage().equals("image"))
					return;

				if (downloadAsset.getAsset().getSourceList() == null
						|| downloadAsset.getAsset().getSourceList().get(0) == null)
					return;

				// Only the first source of the asset is used to find the local file.
				dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
					@Override
					public void onSuccessLoadSource(SourceDB source) {
						if (source == null)
							return;

						final Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopSlideShowActivity.this, source.getFilePath());

						if (bitmap == null)
							return;

						// Set new bitmap
						for (Image image : images) {
							// Every Image with the asset's id gets the same bitmap; images whose
							// asset has not arrived keep their previous bitmap.
							if (image.id.equals(downloadAsset.getAsset().getId())) {
								image.bitmap = bitmap;
							}
						}

						// Views may only be changed on the UI thread, so the rebuild is posted
						// there rather than run inside the persistence callback.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								initSlideShow();

							}
						});

					}
				});
			}
		});

	}


	private void initSlideShow() {

		// The bitmap list keeps the order of images, so pager position i matches images.get(i), as
		// the description and arrow logic expect.
		List<Bitmap> bitmaps = new ArrayList<>();
		for (Image image : images) {
			bitmaps.add(image.bitmap);
		}

		// The page is saved before the adapter is set again, so a download that finishes while the
		// user is browsing does not move them off their page.
		int currentItem;
		if (mViewPager.getAdapter() != null) {
			currentItem = mViewPager.getCurrentItem();
		} else {
			currentItem = 0;
		}

		imagePagerAdapter.setBitmaps(bitmaps);
		imagePagerAdapter.notifyDataSetChanged();

		mViewPager.setAdapter(imagePagerAdapter);
		mViewPager.setCurrentItem(currentItem);

		Log.e("DEBUG", "images.size() " + images.size());

		// The indicator is bound only when there is more than one image and bubbles are enabled;
		// with one image, or with bubbles off, it is hidden.
		if (images.size() > 1 && displayBubbles) {
			if (displayBubbles) {
				mIndicator.setViewPager(mViewPager);
			}
		} else {
			mIndicator.setVisibility(View.INVISIBLE);
		}

		// The arrows follow the same rule: with three images and arrows on they show, and with one
		// image they are hidden.
		if (images.size() > 1 && displayArrows) {
			if (displayArrows) {
				arrowLeft.setVisibility(View.VISIBLE);
				arrowRight.setVisibility(View.VISIBLE);
			}
		} else {
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
		}

		// Queued so it runs after the current UI pass, once the pager holds the new adapter; it
		// refreshes the description, arrow states and image scale of the page kept above.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				onPageChangeListener.onPageSelected(currentItem);
			}
		});

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The analytics screen is recorded on every resume, so returning to the slideshow counts
		// as a new view.
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_slideshow), getResources().getString(R.string.analytics_screen_poi_slideshow));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each bitmap decoded for this slideshow is recycled when the activity is destroyed; any
		// null entry is skipped.
		if (images != null) {
			for (Image image : images) {
				if (image.bitmap != null)
					image.bitmap.recycle();
			}
		}

	}

	/**
	 * pause and resume do nothing in this activity.
	 */
	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

}
