/*
 * Shows the current stop's follow-on stops as a grid of tappable items, each with an optional
 * title and a thumbnail loaded in the background, and opens the tapped stop. onCreate fills the
 * intro text and calls initGrid, and onConfigurationChanged calls initGrid again. initGrid
 * refetches the stops list and rebuilds every item, so the index stored in each item's tag always
 * matches a position in the current list. Clicks go through onClick to onInteractiveItemClicked,
 * which reads that tag back, may follow a "list_item_poi_ref" redirect, and then calls
 * startNextActivity.
 */
package com.aldenor.orpheodroidui.stop.interactive;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.FontTextView;

import java.util.List;

/**
 * This activity displays the different choices regarding the given interactive stop
 */
public class StopInteractiveActivity extends StopActivity implements View.OnClickListener {

    /**
     * The list of stops to display
     */
    private List<Stop> stops;

    /**
     * The layout containing the grid of interactive items
     */
    private GridLayout grid;

    /**
     * Inflater used to create the grid items
     */
    private LayoutInflater mInflater;

    /**
     * Shared by every thumbnail download and lookup; it is created in onCreate before initGrid
     * runs, because items need it as soon as they are built.
     */
    private IDataPersistence dataPersistence;
    /*
         * (non-Javadoc)
         *
         * @see android.app.Activity#onCreate(android.os.Bundle)
         */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_interactive);

        FontTextView text = (FontTextView) findViewById(R.id.stop_interactive_text);
        grid = (GridLayout) findViewById(R.id.stop_interactive_grid_layout);

        dataPersistence = new DataFilesPersistence(StopInteractiveActivity.this);

        // Kept as a field because createInteractiveItemView inflates each item with it and the
        // thumbnail callback takes its context to decode the bitmap.
        mInflater = LayoutInflater.from(this);

        // get text from stop
        String textString = TourMLManager.getInstance()
                .getProperty(mStop, "poi_interactive_text");
        // A missing or empty property leaves whatever text the layout already shows.
        if (textString != null && textString.length() > 0) {
            text.setText(textString);
        }

        initGrid();
    }

    private void initGrid() {
        // Clearing first stops a rebuild after a configuration change from adding a second set of
        // items.
        grid.removeAllViews();

        // get the next referenced stops
        stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
        // With no follow-on stops the grid stays empty, so no item exists that could be clicked.
        if (stops == null) {
            return;
        }

        // get orientation
        int orientation = getResources().getConfiguration().orientation;

        // determine the number of columns
        int columnCount;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 3;
        } else {
            columnCount = 2;
        }

        // Small lists get one column with row weight 0.5: 2 stops in portrait stack as two rows.
        // With 5 stops in portrait there are 2 columns (three rows) at row weight 1, and in
        // landscape 3 columns.
        float weight = 1;
        if (stops.size() <= 3) {
            columnCount = 1;
            weight = 0.5f;
        }
        this.grid.setColumnCount(columnCount);

        // True only when the property exists and equals "true", ignoring case; if the property is
        // absent, titles are shown.
        boolean hideTitle = TourMLManager.getInstance()
                .isProperty(mStop, "poi_interactive_hide_item_title")
                ? TourMLManager.getInstance().getProperty(mStop, "poi_interactive_hide_item_title")
                .equalsIgnoreCase("true")
                : false;

        // Items are added in list order, so the index passed here is both the item's grid position
        // and its tag.
        for (int i = 0; i < stops.size(); i++) {
            View v = this.createInteractiveItemView(i, weight, hideTitle);
            this.grid.addView(v);
        }
    }

    /**
     * An index outside the list yields null instead of a view.
     */
    private View createInteractiveItemView(int index, float rowWeight, boolean hideTitle) {
        if (index >= stops.size()) {
            return null;
        }

        // get the stop of this item
        Stop stop = stops.get(index);

        // inflate the grid item layout
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.stop_interactive_item, grid, false);
        // The tag holds the list index that onInteractiveItemClicked uses to find the stop.
        layout.setTag(index);

        // The first spec is the row with weight rowWeight. The column weight is 1 divided by the number
        // of stops, so 4 stops give 0.25 each.
        GridLayout.LayoutParams glParams = new GridLayout.LayoutParams(GridLayout.spec(
                GridLayout.UNDEFINED, GridLayout.FILL, rowWeight),
                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1 / (float) stops.size()));

        // A zero width and height let the row and column weights share out the grid space instead
        // of the item's own content size.
        glParams.height = 0;
        glParams.width = 0;

        layout.setLayoutParams(glParams);

        // complete the layout with the stop datas (title, thumbnail)
        TextView v_text = (TextView) layout.findViewById(R.id.stop_interactive_item_text);

        if (hideTitle) {
            v_text.setVisibility(View.GONE);
        } else {
            // set title
            String title = TourMLManager.getInstance().getProperty(stop, "poi_title");
            if (title != null && title.length() > 0) {
                v_text.setText(title);
            }
        }
        // "list_item_image" is preferred and "poi_thumbnail" is the fallback; if neither exists,
        // no download starts and the image view keeps its layout default.
        Asset thumbail = TourMLManager.getInstance()
                .getAsset(mTour, stop, "list_item_image");
        if (thumbail == null) {
            thumbail = TourMLManager.getInstance().getAsset(mTour, stop, "poi_thumbnail");
        }

        // set thumbnail
        if (thumbail != null) {
            // Declared final so the nested callbacks can set the bitmap once the file is
            // available.
            final ImageView image = (ImageView) layout.findViewById(R.id.stop_interactive_item_image);
            DownloadManager.getInstance()
                    .downloadAsset(StopInteractiveActivity.this, thumbail, dataPersistence, new DownloadAssetHandler() {
                        @Override
                        public void onDownloadedAsset(DownloadAsset downloadAsset) {
                            // Only the first source of the downloaded asset is used; its URI is
                            // used to look up the stored file record.
                            Source source = downloadAsset.getAsset().getSourceList().get(0);

                            if (source != null && source.getUri() != null) {
                                dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                    @Override
                                    public void onSuccessLoadSource(SourceDB sourceDBDownloaded) {
                                        Log.d("DEBUG", "On Succeed Load Source ");

                                        if (sourceDBDownloaded != null) {
                                            // The image is decoded from the stored file's path,
                                            // and nothing is set when the decode returns null.
                                            Bitmap bmp = ImageFactory.createBitmapFromFilePath(mInflater.getContext(), sourceDBDownloaded.getFilePath());
                                            if (bmp != null) {
                                                image.setImageBitmap(bmp);
                                            } else {
                                                Log.e("DEBUG", "bmp is null");
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
        }

        // set on click listener
        layout.setOnClickListener(this);

        return layout;
    }

    /**
     * Uses the tag set in createInteractiveItemView to map the clicked view back to its stop.
     */
    private void onInteractiveItemClicked(LinearLayout layout) {
        // get the stop of the clicked item
        int index = (Integer) layout.getTag();
        Stop stop = stops.get(index);
        if (stop == null) {
            return;
        }

        // follow the "list_item_poi_ref" reference if present
        String nextStopId = TourMLManager.getInstance().getProperty(stop, "list_item_poi_ref");
        // When the reference is present, the referenced stop replaces the clicked one; if that
        // lookup returns null, nothing is opened.
        if (nextStopId != null) {
            stop = TourMLManager.getInstance().getStopById(mTour, nextStopId);
        }

        if (stop != null) {
            this.startNextActivity(stop);
        }
    }

    /**
     * Protected, so subclasses may override how the chosen stop is opened.
     */
    protected void startNextActivity(Stop stop) {
        startActivity(StopIntentFactory.createStopActivityIntent(StopInteractiveActivity.this, stop));
    }

    @Override
    public void onClick(View v) {

        // Only the item views, which are LinearLayouts registered in createInteractiveItemView,
        // trigger navigation.
        if (v instanceof LinearLayout) {

            LinearLayout layout = (LinearLayout) v;
            onInteractiveItemClicked(layout);
        }
    }

    /*
         * (non-Javadoc)
         *
         * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
         */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding recomputes the column count for the new orientation and refetches the stops.
        this.initGrid();
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }
}
