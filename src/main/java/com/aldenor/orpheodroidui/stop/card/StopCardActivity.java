/*
 * Builds a stop's card screen on top of the inherited audio stop screen. The header holds the
 * image pager, led by a video thumbnail when the stop has a video, and sits above the media
 * controller. Below come the cartel text fields, an HTML description, an optional audio
 * transcription, and one section per "list" asset linking to other stops. onCreate calls the
 * parent's onCreate first, then reads properties and assets of mTour and mStop through
 * TourMLManager and moves the inherited pager and indicator into this layout. Pager clicks open
 * the video player or a full-screen image, and list items open other stops while pausing the
 * audio.
 */
package com.aldenor.orpheodroidui.stop.card;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidui.stop.image.StopImageFullScreenActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Card variant of the audio stop screen; inherited fields such as mViewPager, mIndicator, images
 * and mMediaPlayer are reused rather than redeclared.
 */
public class StopCardActivity extends StopAudioActivity {

    /**
     * Loads bitmaps for the video thumbnail and the list item thumbnails through a callback.
     */
    private AssetPresenter assetPresenter;
    /**
     * Non-null when the stop has a "video_media" asset; page numbering in the pager click handler
     * depends on it.
     */
    private Asset assetVideo;
    /**
     * Tour colour as a decimal integer string, parsed with Integer.parseInt, so "-1" gives opaque
     * white; null leaves the layout colours untouched.
     */
    private String tourColor;
    /**
     * Header container that receives the pager and indicator moved out of the inherited layout.
     */
    protected RelativeLayout stopAudioLayout;

    /**
     * tourColor starts null and is only filled in onCreate, once mTour is available.
     */
    public StopCardActivity() {
        super();
        this.assetPresenter = new AssetPresenter();
        this.tourColor = null;
    }


    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before anything below, because the inherited fields used afterwards are read
        // only after it returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_card);

        this.tourColor = TourMLManager.getInstance().getProperty(mTour, "tour_color");

        ((ScrollView) findViewById(R.id.stop_card_scrollview)).setScrollbarFadingEnabled(false);
        LinearLayout layoutScroll = (LinearLayout) findViewById(R.id.stop_card_scroll_layout);


        // The parent screen may already have created the adapter; an empty one is made only when
        // none exists.
        if (this.imagePagerAdapter == null) {
            this.imagePagerAdapter = new ImagePagerAdapter(this, new ArrayList<Bitmap>());
        }
        String imageFullScreen = TourMLManager.getInstance().getProperty(mStop, "gallery_display_image_fullscreen");
        this.imagePagerAdapter.setImageFullScreen(true);
        // Full-screen mode is on only for a case-insensitive "true": "TRUE" enables it, while
        // null, "yes" or "" disable it.
        if (imageFullScreen == null || !imageFullScreen.toLowerCase().equals("true")) {
            this.imagePagerAdapter.setImageFullScreen(false);
        } else {
            this.imagePagerAdapter.setImageFullScreen(true);
        }
        String scalingType = TourMLManager.getInstance().getProperty(mStop, "gallery_image_scaling_type");
        // Without a scaling property the adapter keeps its own default.
        if (scalingType != null) {
            this.imagePagerAdapter.setImageScalingType(scalingType);
        }
        this.imagePagerAdapter.setOnSingleFlingListener(null);


        this.stopAudioLayout = (RelativeLayout) findViewById(R.id.stop_card_stop_audio_layout);

        // A view can have only one parent, so the pager and indicator are removed before being
        // added to the card header; adding them first would throw IllegalStateException.
        mLayout.removeView(mViewPager);
        mLayout.removeView(mIndicator);
        this.stopAudioLayout.addView(mViewPager);
        this.stopAudioLayout.addView(mIndicator);

        switchImageRunning = true;

        assetVideo = TourMLManager.getInstance().getAsset(mTour, mStop, "video_media");

        // A video with no "video_thumbnail" asset gets no extra pager page, yet still counts
        // toward header visibility below.
        if (assetVideo != null) {
            Asset assetVideoThumbnail = TourMLManager.getInstance().getAsset(mTour, mStop, "video_thumbnail");
            if (assetVideoThumbnail != null) {

                // The callback inserts the thumbnail at index 0 so the video is the first page;
                // this ordering is what the click handler's page 0 and page - 1 arithmetic relies
                // on.
                assetPresenter.getBitmapFromAsset(StopCardActivity.this, assetVideoThumbnail, new AssetPresenter.IBitmapHandler() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        List<Bitmap> bitmaps = StopCardActivity.this.imagePagerAdapter.getBitmaps();
                        bitmaps.add(0, bitmap);
                        StopCardActivity.this.imagePagerAdapter.setBitmaps(bitmaps);
                        StopCardActivity.this.imagePagerAdapter.notifyDataSetChanged();

                        // The adapter is set again and the indicator rebound so both pick up the
                        // enlarged page list.
                        StopCardActivity.this.mViewPager.setAdapter(StopCardActivity.this.imagePagerAdapter);
                        StopCardActivity.this.mIndicator.setViewPager(StopCardActivity.this.mViewPager);
                    }
                });
            }
        }

        final RelativeLayout mediaControllerLayout = (RelativeLayout) findViewById(R.id.stop_card_mediacontroller);
        // With a controller it is anchored in the card's own slot and kept showing; without one
        // that slot is hidden entirely.
        if (mMediaController != null) {
            this.mMediaController.setAnchorView(mediaControllerLayout);
            this.mMediaController.forceKeepDisplaying();
        } else {
            mediaControllerLayout.setVisibility(View.GONE);
        }

        // For example, 2 images plus a video gives 3 and shows the header, while 0 images and no
        // video gives 0 and hides it.
        int countImages = (this.images.size() + ((this.assetVideo == null)?0:1));
        // show header only if there is at least one image or a video
        this.stopAudioLayout.setVisibility((countImages > 0) ? View.VISIBLE : View.GONE);


        this.imagePagerAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = mViewPager.getCurrentItem();
                // When a video asset exists, page 0 opens the video player and every other page
                // opens its image alone in the full-screen image screen.
                if (assetVideo != null && page == 0) {
                    Intent intent = new Intent(StopCardActivity.this, StopVideoActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses a video screen already in the task and
                    // removes the activities above it, instead of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("stop", mStop.getId());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(StopCardActivity.this, StopImageFullScreenActivity.class);
                    intent.putExtra("tour", mTour.getId());
                    intent.putExtra("stop", mStop.getId());
                    intent.putExtra("images_type", "image");
                    // the images follow the video's page
                    intent.putExtra("position", (assetVideo != null) ? page - 1 : page);
                    intent.putExtra("display_only_one_image", true);
                    intent.putExtra("EXTRA_FORCE_IMAGE_TO_FIT", true);
                    startActivity(intent);
                }
            }
        });

        if (mIndicator != null) {
            // A fully transparent colour, so the indicator draws no background.
            mIndicator.setBackgroundColor(Color.TRANSPARENT);
        }




        LinearLayout layoutCartel = (LinearLayout) findViewById(R.id.stop_card_cartel);
        TextView title = (TextView) findViewById(R.id.stop_card_cartel_title);
        TextView author = (TextView) findViewById(R.id.stop_card_cartel_author);
        TextView authorInformation = (TextView) findViewById(R.id.stop_card_cartel_author_infos);
        TextView date = (TextView) findViewById(R.id.stop_card_cartel_date);
        TextView techniques = (TextView) findViewById(R.id.stop_card_cartel_techniques);
        TextView size = (TextView) findViewById(R.id.stop_card_cartel_dimensions);
        TextView copyright = (TextView) findViewById(R.id.stop_card_cartel_copyright);
        TextView description = (TextView) findViewById(R.id.stop_card_description);
        RelativeLayout separatorCartel = (RelativeLayout) findViewById(R.id.stop_card_cartel_separator);
        RelativeLayout separatorDescription = (RelativeLayout) findViewById(R.id.stop_card_description_separator);
        RelativeLayout separatorTranscription = (RelativeLayout) findViewById(R.id.stop_card_audio_transcription_separator);

        // All three separators take the same tour colour; a string that is not a decimal integer
        // makes parseInt throw NumberFormatException.
        if (tourColor != null) {
            separatorCartel.setBackgroundColor(Integer.parseInt(tourColor));
            separatorDescription.setBackgroundColor(Integer.parseInt(tourColor));
            separatorTranscription.setBackgroundColor(Integer.parseInt(tourColor));
        }

        updateTextViewProperty(title, "cartel_title");
        updateTextViewProperty(author, "cartel_author");
        updateTextViewProperty(authorInformation, "cartel_author_infos");
        updateTextViewProperty(date, "cartel_date");
        updateTextViewProperty(techniques, "cartel_techniques");
        updateTextViewProperty(size, "cartel_dimensions");
        updateTextViewProperty(copyright, "cartel_copyright");

        // The description is shown from the "html" property
        String html = TourMLManager.getInstance().getProperty(mStop, "html");
        // A missing description also hides its separator; otherwise updateTextViewProperty reads
        // the same property again and renders it.
        if (html == null) {
            separatorDescription.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
        }
        else {
            updateTextViewProperty(description, "html");
        }

        TextView audioTranscription = (TextView) findViewById(R.id.stop_card_audio_transcription);
        // This uses the same theme property as hasDescription: when it is set or there is no
        // description text, the card shows no transcription block and also hides the inherited web
        // view.
        if (ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller") || mDescription == null) {
            separatorTranscription.setVisibility(View.GONE);
            audioTranscription.setVisibility(View.GONE);
            this.webviewDescription.setVisibility(View.GONE);
        } else {
            audioTranscription.setText(Html.fromHtml(mDescription));
            audioTranscription.setVisibility(View.VISIBLE);
        }

        // Each "list" asset becomes one section, appended to the scroll layout in the order the
        // assets are returned.
        List<Asset> listAsset = TourMLManager.getInstance().getAssets(mTour, mStop, "list");
        for (Asset rowAsset: listAsset) {
            LinearLayout layout = createList(rowAsset);
            layoutScroll.addView(layout);
        }

        if (mMediaPlayer != null) {
            // Clears the player's completion listener, so no callback runs when playback ends on
            // this screen.
            mMediaPlayer.setOnCompletionListener(null);
        }

        // if there is no property card visible then hide then card layout
        List<String> cartelList = Arrays.asList("cartel_title", "cartel_author", "cartel_author_infos", "cartel_date", "cartel_techniques", "cartel_dimensions", "cartel_copyright");
        // A null result over these seven names hides the whole cartel block and its separator; a
        // non-null result leaves them shown, with empty fields already hidden one by one above.
        String cartelResult = TourMLManager.getInstance().getProperty(mStop, cartelList);
        if (cartelResult == null) {
            layoutCartel.setVisibility(View.GONE);
            separatorCartel.setVisibility(View.GONE);
        }

        // Desactivation des boutons selon le parametrage du fichier TourML
        mActionBar.initMenuPlus(TourMLManager.getInstance().getCurrentApplication(), mTour, mStop);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The same string resource is passed as both screen name and class override, and it is
        // reported again on every resume.
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_card), getResources().getString(R.string.analytics_screen_poi_card));
    }


    /**
     * Renders the stop property as HTML into the view. A null property hides the view with GONE,
     * so it takes no space, while an empty string leaves it visible but blank.
     */
    private void updateTextViewProperty(TextView textView, String property) {
        String cartelProperty = TourMLManager.getInstance().getProperty(mStop, property);
        if (cartelProperty != null) {
            textView.setText(Html.fromHtml(cartelProperty));
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }


    /**
     * Inflates one list section: the "list_title" property sets or hides its heading, and each
     * "poi_ref" property adds a linked stop in property order, so a repeated reference gives a
     * repeated item. Any exception while reading properties is printed and the stops gathered up
     * to that point are kept. A section with no stops is hidden but is still returned, so the
     * caller adds it.
     */
    private LinearLayout createList(Asset asset) {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.stop_card_list, null, false);
        TextView title = (TextView) layout.findViewById(R.id.stop_card_list_title);
        LinearLayout layoutList = (LinearLayout) layout.findViewById(R.id.stop_card_list_layout);

        List<Stop> stops = new ArrayList<Stop>();
        try {
            for (Property property: asset.getPropertySet().getList()) {
                if (property.getName().equalsIgnoreCase("list_title")) {
                    if (property.getProperty() != null && property.getProperty().length() > 0) {
                        title.setText(property.getProperty());
                    } else {
                        title.setVisibility(View.GONE);
                    }
                }
                if (property.getName().equalsIgnoreCase("poi_ref")) {
                    Stop stop = TourMLManager.getInstance().getStopById(mTour, property.getProperty());
                    stops.add(stop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> propertyNames = new ArrayList<String>();
        propertyNames.add("card_list1_image_scaling_type");
        propertyNames.add("card_list2_image_scaling_type");
        propertyNames.add("card_list3_image_scaling_type");
        // One scaling value is read from the current stop by these three names and applied to the
        // items of every list section.
        String imageScalingType = TourMLManager.getInstance().getProperty(mStop, propertyNames);

        if (stops.size() > 0) {
            for (final Stop stop: stops) {

                final LinearLayout layoutItem = (LinearLayout) getLayoutInflater().inflate(R.layout.stop_card_list_item, null, false);
                final ImageView image = (ImageView) layoutItem.findViewById(R.id.list_item_image);

                // Values are compared ignoring case; an unrecognised value leaves the image view's
                // layout defaults.
                if (imageScalingType != null) {
                    if (imageScalingType.equalsIgnoreCase("fit xy")) {
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                    } else if (imageScalingType.equalsIgnoreCase("fit center")) {
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (imageScalingType.equalsIgnoreCase("center crop")) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else if (imageScalingType.equalsIgnoreCase("auto height")) {
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }

                Asset assetThumbnail = TourMLManager.getInstance().getAsset(mTour, stop, "poi_thumbnail");
                // Items without a "poi_thumbnail" asset hide their image and show text only.
                if (assetThumbnail != null) {
                    this.assetPresenter.getBitmapFromAsset(StopCardActivity.this, assetThumbnail, new AssetPresenter.IBitmapHandler() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            image.setImageBitmap(bitmap);
                        }
                    });
                } else {
                    image.setVisibility(View.GONE);
                }

                TextView text = (TextView) layoutItem.findViewById(R.id.list_item_text);
                text.setText(stop.getTitle());
                if (this.tourColor != null) {
                    text.setBackgroundColor(Integer.parseInt(this.tourColor));
                }
                String poiColor = TourMLManager.getInstance().getProperty(stop, "poi_color");
                // Set after the tour colour, so a stop's own "poi_color" overrides it for that
                // item.
                if (poiColor != null) {
                    text.setBackgroundColor(Integer.parseInt(poiColor));
                }

                if (text.getText().length() == 0) {
                    // INVISIBLE rather than GONE, so an untitled item keeps the text's space and
                    // items stay aligned.
                    text.setVisibility(View.INVISIBLE);
                }

                layoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening a linked stop pauses the current audio and refreshes the
                        // controller's button states, so playback does not continue under the next
                        // screen.
                        Intent intent = StopIntentFactory.createStopActivityIntent(StopCardActivity.this, stop);
                        startActivity(intent);

                        if (mMediaPlayer != null) {
                            mMediaPlayer.pause();
                            if (mMediaController != null) {
                                mMediaController.updateStates();
                            }
                        }

                    }
                });

                layoutList.addView(layoutItem);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * Gated by the same theme property as the transcription block in onCreate: when it is set, the
     * parent decides; otherwise this always returns false.
     */
    @Override
    public boolean hasDescription() {
        if (ThemeManager.getInstance().isProperty("theme_card_display_audiotranscription_button_in_mediacontroller")) {
            return super.hasDescription();
        }
        return false;
    }

}
