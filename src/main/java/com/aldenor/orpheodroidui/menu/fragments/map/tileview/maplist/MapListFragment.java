/*
 * A map fragment that places the parent's map view inside a layout with a sliding bottom panel,
 * which lists the follow-on stops of a chosen stop as thumbnails. onCreateView builds the panel,
 * then a background thread waits for isMapLoaded before wiring marker clicks on the UI thread and
 * replaying the last triggered zone. Marker clicks and zone triggers share markerClicked,
 * markerTriggered and updateViewPagerWhenTriggeringBle, which decide the marker states drawn by
 * updateStateMarkers and whether updateViewPager refills the panel. consumeTrigger matches a zone
 * id against this map's markers, or else against every map stop, opening that stop and retrying
 * once isMapListLoaded turns true. Panel slides move the map selector so it stays above the panel.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.tileview.maplist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.map.Marker;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.menu.fragments.map.tileview.StopMapFragment;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.ui.SquareImageView;
import com.qozix.tileview.widgets.ZoomPanLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.List;
import java.util.Locale;

public class MapListFragment extends StopMapFragment implements SlidingUpPanelLayout.PanelSlideListener {

    private TextView listeHeaderText;
    /**
     * Marker the user last tapped, drawn in a focus state; only MarkerState markers are stored
     * here.
     */
    public MarkerState markerClicked = null;
    /**
     * Marker whose poi_zone_id matched the last consumed trigger, drawn in a near state; null when
     * the matching marker is not a MarkerState.
     */
    public MarkerState markerTriggered = null;
    /**
     * When true, a trigger refills the panel with the triggered stop; a click sets it to whether
     * the clicked and triggered markers are the same, so a trigger does not replace content the
     * user chose from another marker.
     */
    public boolean updateViewPagerWhenTriggeringBle = true;
    /**
     * Set to true on the UI thread once markers are wired; the thread started in consumeTrigger
     * polls it before retrying.
     */
    public boolean isMapListLoaded = false;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * Pixel distance the panel travels between collapsed and expanded, used to lift the map
     * selector in onPanelSlide.
     */
    private int slidingPanelVerticalTranslation;
    private int floorSelectorDefaultBottomMargin;
    private LinearLayout viewPager;
    private TextView textViewNoContent;
    private IDataPersistence dataPersistence;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The parent's map view is built first and then inserted into this layout's map container.
        ViewGroup superView = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.map_list, container, false);

        // Get the sliding panel translation length.
        slidingPanelVerticalTranslation = getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeight);
        // For example, a 200 px panel with a 50 px header gives 150 px, the lift applied at full
        // expansion.
        slidingPanelVerticalTranslation -= getResources().getDimensionPixelSize(R.dimen.mapSlidingPanelHeaderHeight);
        // Resting bottom margin of the map selector, 5 dp in pixels, added to the slide lift.
        floorSelectorDefaultBottomMargin = (int) ImageFactory.convertDpToPixel(v.getContext(), 5);

        RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.mapview_layout);
        relativeLayout.addView(superView);

        slidingPanel = (SlidingUpPanelLayout) v.findViewById(R.id.sliding_layout);
        listeHeaderText = (TextView) v.findViewById(R.id.list_header_text);
        viewPager = (LinearLayout) v.findViewById(R.id.viewpager);
        textViewNoContent = (TextView) v.findViewById(R.id.textview_no_content);

        // Resolves thumbnail asset URIs to stored files in updateViewPager.
        dataPersistence = new DataFilesPersistence(getContext());

        // Color management
        Integer headerColor = getListHeaderBackgroundColor(null);
        // Null means no stop, tour or theme property gave a color, so the layout's own header
        // background stays.
        if(headerColor != null) listeHeaderText.setBackgroundColor(headerColor);

        // Initialize the SlidingUpPanelLayout
        slidingPanel.addPanelSlideListener(this);
        slidingPanel.setCoveredFadeColor(Color.TRANSPARENT);
        slidingPanel.setTouchEnabled(true);

        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        slidingPanel.setBackgroundColor(Color.WHITE);

        // With a null stop this sets the default header, finds no content and a blank message, and
        // so collapses the panel and disables dragging.
        updateViewPager(null);

        // Wait for the map to be loaded before wiring the markers
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 100 ms so the markers and tile view are touched only after
                // isMapLoaded turns true, or until the user has left the map (no activity).
                while (!isMapLoaded && getActivity() != null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Marker and view changes are posted back to the UI thread, unless the user has
                // left the map.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tileView.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);
                        // Under FIT mode the minimum scale is the one at which the map fits the
                        // view, so asking for scale 0 leaves the map fully zoomed out to fit.
                        tileView.setScale(0);

                        for (Marker marker : markers) {
                            marker.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The clicked view is the marker itself, so the cast recovers
                                    // its stop.
                                    final Marker marker = (Marker) view;
                                    if(marker instanceof MarkerState) {
                                        // A non-state marker leaves the previous markerClicked in
                                        // place.
                                        markerClicked = (MarkerState)view;
                                    }
                                    // Tapping a marker other than the triggered one blocks later
                                    // triggers from replacing the panel; tapping the triggered
                                    // marker, or both being null, allows it again.
                                    updateViewPagerWhenTriggeringBle = (markerClicked == markerTriggered);
                                    updateStateMarkers();
                                    if (marker.stop != null) {
                                        // Stops whose view is "list item" show their follow-on
                                        // stops in the panel instead of opening.
                                        if (!marker.stop.getView().equalsIgnoreCase("list item")) {
                                            openStop(marker.stop);
                                        }
                                        else {
                                            updateViewPager(marker.stop);
                                        }
                                    }
                                }
                            });
                        }

                        // Auto-triggering from the last triggered zone
                        if (getActivity() instanceof TriggerActivity) {
                            String triggerId = ((TriggerActivity) getActivity()).getLastTriggeredZoneId();
                            if (triggerId != null) {
                                // Replays the zone triggered before this map finished loading, so
                                // the matching marker and panel reflect it at once.
                                consumeTrigger(triggerId);
                            }
                        }
                        // Releases any consumeTrigger thread waiting for this map to finish
                        // wiring.
                        isMapListLoaded = true;
                    }
                });
            }
        }).start();

        return v;
    }

    /**
     * Resets every state marker to normal, then marks the triggered marker near and the clicked
     * one focused; when both are the same marker it gets the single combined focus-near state
     * instead.
     */
    public void updateStateMarkers(){
        for(Marker marker : markers){
            if(marker instanceof MarkerState){
                ((MarkerState)marker).setStateNormal();
            }
        }

        if(markerClicked != null && markerTriggered != null && markerTriggered == markerClicked) {
            markerClicked.setStateFocusNear();
        }
        else {
            if(markerTriggered != null) markerTriggered.setStateNear();
            if(markerClicked != null) markerClicked.setStateFocus();
        }
    }

    public void updateViewPager(Stop stop) {
        // The tour's language, when set, overrides the device language for the header translation.
        String lang = Locale.getDefault().getLanguage();
        if (TourMLManager.getInstance().getCurrentTour() != null) {
            if (TourMLManager.getInstance().getCurrentTour().getLang() != null) {
                lang = TourMLManager.getInstance().getCurrentTour().getLang();
            }
        }
        String headerText = TranslationManager.getInstance().getTranslation(getContext(), lang, "stop_maplist_default_list_header");
        // A missing or empty translation falls back to the app's bundled header string.
        if(headerText == null || headerText.isEmpty()) headerText = getResources().getText(R.string.map_list_text_header).toString();
        listeHeaderText.setText(headerText);

        // Clears thumbnails and any message view added by an earlier call before rebuilding.
        viewPager.removeAllViews();
        boolean isContentAdded = false;
        if (stop != null) {

            // Color management
            try {
                // parseInt throws NumberFormatException on null or non-decimal text, so only a
                // decimal ARGB int such as "-16777216" (opaque black) is applied, and anything
                // else gives white.
                Integer color = Integer.parseInt(TourMLManager.getInstance().getProperty(stop, "list_bg_color"));
                slidingPanel.setBackgroundColor(color);
            } catch (NumberFormatException e) {
                slidingPanel.setBackgroundColor(Color.WHITE);
            }

            listeHeaderText.setText(stop.getTitle());
            Integer headerColor = getListHeaderBackgroundColor(stop);
            if(headerColor != null) listeHeaderText.setBackgroundColor(headerColor);

            List<Stop> nextStops = TourMLManager.getInstance().getNextStops(mTour, stop) ;
            if(nextStops != null && nextStops.size() > 0) {
                for (final Stop subStop : nextStops) {
                    Asset asset = TourMLManager.getInstance().getAsset(mTour, subStop, "poi_thumbnail");
                    if (asset != null) {
                        // Only the first source of the asset is used, and the thumbnail is added
                        // inside the load callback; a null result adds nothing.
                        dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB object) {
                                if (object != null) {
                                    Bitmap bitmap = ImageFactory.createBitmapFromFilePath(getContext(), object.getFilePath());
                                    SquareImageView squareImageView = new SquareImageView(getContext());
                                    squareImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    // Wrapped width with weight 17 lets the thumbnails share the
                                    // row's spare width while filling the panel's height; the
                                    // margins below are raw pixels.
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 17);
                                    params.setMargins(5, 5, 0, 5);
                                    squareImageView.setLayoutParams(params);
                                    squareImageView.setImageBitmap(bitmap);
                                    squareImageView.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            openStop(subStop);
                                        }
                                    });
                                    viewPager.addView(squareImageView);
                                }
                            }
                        });
                    }
                }
                // Content counts as added once any follow-on stop exists, even if none has a
                // thumbnail asset, so the panel still expands and the no-content message is not
                // shown.
                isContentAdded = true;
            }
        }

        if(!isContentAdded) {
            // A null stop blanks the message; a stop with no follow-on stops gets the no-content
            // text.
            if(stop == null) textViewNoContent.setText("");
            else {
                textViewNoContent.setText(getString(R.string.map_list_text_no_content));
            }
            // Empty text means nothing to show, so the panel collapses and cannot be dragged;
            // otherwise it expands with the message in place of thumbnails.
            if (textViewNoContent.getText().length() == 0){
                slidingPanel.setPanelState(PanelState.COLLAPSED);
                slidingPanel.setTouchEnabled(false);
            }
            else {
                slidingPanel.setTouchEnabled(true);
                slidingPanel.setPanelState(PanelState.EXPANDED);
                textViewNoContent.setVisibility(View.VISIBLE);
                viewPager.addView(textViewNoContent);
            }
        }
        else{
            slidingPanel.setTouchEnabled(true);
            slidingPanel.setPanelState(PanelState.EXPANDED);
        }
    }

    /**
     * Only slide offsets matter here; the floor selector moves in onPanelSlide.
     */
    @Override
    public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {

    }

    @Override
    public void refresh() {
        super.refresh();
    }

    /**
     * Exposes the parent's marker list, which the trigger matching below walks.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    /**
     * Returns true when a marker on this map or on any map stop has a poi_zone_id equal to
     * triggerId, ignoring case; a null triggerId never matches. Every matching marker is handled,
     * since the loop does not stop at the first match.
     */
    public boolean consumeTrigger(String triggerId) {
        boolean isTriggerFound;
        // Check if the last trigger match with one of the stops displayed on the map
        if (getMarkers() != null) {
            isTriggerFound = false;
            for(final Marker marker : getMarkers()) {
                String triger = TourMLManager.getInstance().getProperty(marker.stop, "poi_zone_id");
                if(triger != null && triggerId != null && triggerId.equalsIgnoreCase(triger)) {
                    // A non-state marker clears markerTriggered, so only the panel and the opened
                    // stop reflect the match.
                    if(marker instanceof MarkerState) markerTriggered = (MarkerState) marker;
                    else markerTriggered = null;
                    // A trigger may refill the panel when nothing is clicked or the clicked marker
                    // is the triggered one; otherwise the value last set by a click stands.
                    if (markerClicked == null || markerClicked == markerTriggered) updateViewPagerWhenTriggeringBle = true;
                    if (updateViewPagerWhenTriggeringBle) {
                        // Focus follows the trigger, so updateStateMarkers draws that marker in
                        // the combined focus-near state.
                        markerClicked = markerTriggered;
                        updateViewPager(marker.stop);
                    }
                    updateStateMarkers();
                    // Only open if marker not in lit item mode
                    if (marker.stop != null && !marker.stop.getView().equalsIgnoreCase("list item")) {
                        openStop(marker.stop);
                    }
                    isTriggerFound = true;
                }
            }
        } else {
            isTriggerFound = false;
        }

        // If the trigger doesnt match with one of the stop on the current map, check in all the maps presents in the tour
        if (!isTriggerFound) {
            // Each stop with the "map" view is a candidate map whose markers are rebuilt from the
            // tour data.
            List<Stop> stops = TourMLManager.getInstance().getStopsByView(mTour, "map");
            for (final Stop stop : stops) {
                // On va parcourir chaque POI de map pour tous les markers afin de checker si l'un d'eux a un zoneID
                // qui correspond à notre trigger
                // Ici on utilise pas les markers de la map car on est potentiellement sur une autre page donc un autre UI
                List<Marker> markersCurrentMap = getMarkers(mTour, stop);
                for(final Marker marker : markersCurrentMap){
                    String triger = TourMLManager.getInstance().getProperty(marker.stop, "poi_zone_id");
                    if(triger != null && triggerId != null && triggerId.equalsIgnoreCase(triger)) {
                        // The flag is cleared before opening the map stop; the thread below polls
                        // every 100 ms until it is true again, then reruns consumeTrigger on the
                        // UI thread with panel updates forced on.
                        isMapListLoaded = false;
                        openStop(stop);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                while (!isMapListLoaded) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateViewPagerWhenTriggeringBle = true;
                                        consumeTrigger(triggerId);
                                    }
                                });
                            }
                        }).start();
                        isTriggerFound = true;
                    }
                }
            }
        }
        return isTriggerFound;
    }

    /**
     * Tries in order the stop's list_item_bg_color, the stop's list_bg_color and the tour's
     * tour_color, each parsed as a decimal int with parse failures ignored, then the theme's list
     * item color under either of two key spellings; returns null when none gives a value.
     */
    private Integer getListHeaderBackgroundColor(Stop stop) {

        Integer headerColor = null;
        try {
            headerColor = Integer.parseInt(TourMLManager.getInstance().getProperty(stop, "list_item_bg_color"));
        } catch (NumberFormatException e) {
        }

        if (headerColor == null) {
            try {
                headerColor = Integer.parseInt(TourMLManager.getInstance().getProperty(stop, "list_bg_color"));
            } catch (NumberFormatException e) {
            }
        }

        if (headerColor == null) {
            try {
                headerColor = Integer.parseInt(TourMLManager.getInstance().getProperty(mTour, "tour_color"));
            } catch (NumberFormatException e) {
            }
        }

        if (headerColor == null) {
            // The theme keys are checked in order, so theme_list_item_bg_color wins when both are
            // present.
            if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
                headerColor = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
            }else if(ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null){
                headerColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
            }
        }

        return headerColor;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // No context means the fragment is not attached, so the layout is left alone.
        if(getContext() == null) return;
        RelativeLayout.LayoutParams floatSelectorLayoutParameters = (RelativeLayout.LayoutParams) mapSelectorLayout.getLayoutParams();
        // Offset 0 (collapsed) keeps the 5 dp margin; offset 1 (expanded) adds the full travel,
        // for example 150 px plus 5 dp, so the selector stays just above the panel.
        floatSelectorLayoutParameters.bottomMargin = (int) (slideOffset * slidingPanelVerticalTranslation + floorSelectorDefaultBottomMargin);
        mapSelectorLayout.setLayoutParams(floatSelectorLayoutParameters);
    }

}
