package com.aldenor.orpheodroidui.stop.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 *
 * Activity displaying the images of a stop in full screen
 *
 */
public class StopImageFullScreenActivity extends StopActivity {

    /**
     * Full-screen slideshow of a stop's images: a pager of bitmaps with a circle indicator and a
     * text area for the current image.
     */
    private IDataPersistence dataPersistence;
    /**
     * This field shadows the mStop of StopActivity. Code here only sees the stop found in the
     * loaded tour.
     */
    private Stop mStop;
    private Tour mTour;
    private ImageViewPager mViewPager;
    private CircleIndicator mIndicator;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    private TextView mTextView;

    // List of images
    private List<Image> mImages = new ArrayList<>();

    private int position = 0;
    private boolean displayOnlyOneImage = false;

    /**
     * Method called when the activity gains focus and loses focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Visioguide
        if (VisioguideManager.isVisioguide(this)
                && getResources().getBoolean(R.bool.visio_disable_power_button)
                && !hasFocus) {
            // Close every kind of system dialog
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    public void finishActivity() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Set the activity view
        setContentView(R.layout.stop_image_full_screen);

        // Retrieve the views
        mViewPager = (ImageViewPager) findViewById(R.id.stop_image_full_screen_viewpager);
        mIndicator = (CircleIndicator) findViewById(R.id.stop_image_full_screen_indicator);
        ImageView mBackground = (ImageView) findViewById(R.id.stop_image_full_screen_background_imageview);
        mTextView = (TextView) findViewById(R.id.stop_image_full_screen_textview);
        mTextView.setMovementMethod(new ScrollingMovementMethod());

        // Retrieve ids
        Intent intent = getIntent();
        // The intent must carry extras, otherwise getExtras() returns null and this throws.
        // position defaults to 0 and display_only_one_image to false when absent.
        final String tourId = intent.getExtras().getString("tour");
        final String stopId = intent.getExtras().getString("stop");
        String imageType = intent.getExtras().getString("images_type");
        position = intent.getExtras().getInt("position");
        displayOnlyOneImage = intent.getExtras().getBoolean("display_only_one_image", false);

        // Initialize the dao for persistence
        dataPersistence = new DataFilesPersistence(this);

        // Get tour
        dataPersistence.getTourById(tourId, new PersistenceHandler() {
            @Override
            public void onSuccessLoadTour(Tour tour) {
                mTour = tour;

                // Get stop
                for (Stop stop : mTour.getStopList()) {
                    if (stop.getId().equals(stopId)) {
                        mStop = stop;
                        // Update title
                        mActionBar.setTitle(mStop.getTitle());

                        // Set the images
                        setImages();
                    }
                }
            }
        });
    }

    /**
     * Sets the list of images
     */
    private void setImages() {

        // Get all the image of the stop
        mImages = TourMLManager.getInstance().getImages(mTour,mStop);

        // Every image has its page, an empty one when its source or bitmap is missing, so page i
        // shows mImages' i-th image and text.
        final List<Bitmap> bitmaps = new ArrayList<>();
        for (Image image : mImages) {
            Log.e("DEBUG", "image.uri " + image.uri);
            bitmaps.add(null);
            dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {

                    if (source != null) {

                        // Display the image if it's not null
                        Bitmap bmp = ImageFactory.createBitmapFromFilePath(StopImageFullScreenActivity.this, source.getFilePath());

                        if (bmp != null) {
                            bitmaps.set(bitmaps.size() - 1, bmp);
                        }
                    }
                }
            });
        }
        // Creates the adapter
        mViewPager.setAdapter(new ImagePagerAdapter(StopImageFullScreenActivity.this, bitmaps));

        // Hide the indicator when there is only one image
        if (mImages.size() <= 1) {
            mIndicator.setVisibility(View.INVISIBLE);
        }

        // Connect the view pager and the custom circle indicator
        mIndicator.setViewPager(mViewPager);

        // Updates the image text when a page is selected
        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                try {
                    // Build text with description
                    String description = "";
                    if (mImages.get(page).description != null) {
                        description += mImages.get(page).description;
                    } else {
                        if (mImages.get(page).title != null) {
                            description += "<b>" + mImages.get(page).title + "</b>";
                        }
                        if (mImages.get(page).legend != null) {
                            if (mImages.get(page).title != null) {
                                description += "<br />";
                            }
                            description += "<i>" + mImages.get(page).legend + "</i>";
                        }
                        if (mImages.get(page).copyright != null) {
                            if (mImages.get(page).title != null || mImages.get(page).legend != null) {
                                description += "<br />";
                            }
                            description += mImages.get(page).copyright;
                        }
                    }

                    // Get text or html
                    if (description.length() > 0) {
                        mTextView.setVisibility(View.VISIBLE);
                        mTextView.setText(Html.fromHtml(description));
                    } else {
                        mTextView.setVisibility(View.GONE);
                    }

                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mViewPager.addOnPageChangeListener(onPageChangeListener);

        // Setting the pager in the right position to display the good image
        mViewPager.setCurrentItem(position);
        // onPageSelected does not fire for a page that is already current, such as position 0, so
        // the initial text is set explicitly once the pager has been laid out.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // Show the text of the initial page
                onPageChangeListener.onPageSelected(position);
                // Single-image mode locks swiping and removes the indicator after the first page
                // is shown.
                if (displayOnlyOneImage) {
                    // Display only one image
                    mViewPager.setPagingEnabled(false); // Disable the paging
                    mIndicator.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
