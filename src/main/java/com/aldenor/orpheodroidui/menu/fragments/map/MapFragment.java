/*
 * Builds the map's markers from the current stop's marker assets, forwards location broadcasts and
 * opens stops when markers are tapped. When the view is created, getMarkers turns each asset
 * reference with usage "marker" into a marker. An asset with image sources becomes a MarkerState
 * and one without becomes a text MarkerAuto, with position, linked stop and images filled in from
 * the asset. Between onResume and onStop a receiver passes broadcast user locations to the
 * subclass's updateUserPosition. openStop logs an analytics event and then opens the stop through
 * the menu callback or a new activity.
 */
package com.aldenor.orpheodroidui.menu.fragments.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidui.menu.trigger.TriggerActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map Fragment
 */

public abstract class MapFragment extends MenuFragment {
    Logger LOG = LoggerFactory.getLogger(MapFragment.class);

    /**
     * Unpacks a location broadcast and forwards it to updateUserPosition. A broadcast with no
     * extras is ignored, and a missing key reads as 0 from the Bundle, so a partial broadcast
     * gives zero coordinates rather than an error.
     */
    public BroadcastReceiver receiverLocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("DEBUG", "onReceive");
            Bundle bundle = intent.getExtras();

            if (bundle == null)
                return;

            // Longitude is passed first to match updateUserPosition's parameter order.
            updateUserPosition(bundle.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_LONGITUDE),
                    bundle.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_LATITUDE),
                    bundle.getDouble(TriggerActivity.BROADCAST_ACTION_LOCATION_ALTITUDE),
                    bundle.getFloat(TriggerActivity.BROADCAST_ACTION_LOCATION_ACCURACY));
        }
    };

    protected List<Marker> markers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerLayout, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, containerLayout, savedInstanceState);

        // mStop must be non-null here, since getMarkers reads its asset references without a null
        // check.
        markers = getMarkers(mTour, mStop);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Broadcast that send user location
        if (getContext() != null)
            getContext().registerReceiver(receiverLocation, new IntentFilter(TriggerActivity.BROADCAST_ACTION_LOCATION));

        // Reports the map screen to analytics each time the fragment resumes, using the same
        // string for screen name and class override.
        FirebaseAnalytics.getInstance(getContext()).setCurrentScreen(getActivity(),
                getResources().getString(R.string.analytics_screen_map),
                getResources().getString(R.string.analytics_screen_map));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (getContext() != null) {
            try {
                // Registration happens in onResume and only when a context was attached, so this
                // can run with no receiver registered. unregisterReceiver throws in that case, and
                // the catch keeps onStop from failing.
                getContext().unregisterReceiver(receiverLocation);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives every location delivered by receiverLocation; accuracy comes from the broadcast as
     * a float.
     */
    public abstract void updateUserPosition(double longitude, double latitude, double altitude, float accuracy);

    /**
     * Open stop activity
     *
     * @param stop stop to open
     */
    public void openStop(Stop stop) {

        // A null stop, including one the id overload could not resolve, is logged, and nothing is
        // tracked or opened.
        if (stop == null) {
            LOG.error("Unable to open null stop");
            return;
        }

        // The analytics event records the tour language, the stop's analytics title and that it
        // was opened from the map, before any navigation happens.
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(getResources().getString(R.string.analytics_parameter_tour_locale), mTour.getLang());
        analyticsBundle.putString(getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());
        analyticsBundle.putString(getResources().getString(R.string.analytics_parameter_poi_opened_from), getResources().getString(R.string.analytics_screen_map));

        FirebaseAnalytics.getInstance(getActivity()).logEvent(getResources().getString(R.string.analytics_event_select_poi), analyticsBundle);

        // Prefers the hosting activity's callback. Only without one does it build a stop intent,
        // and a null intent means nothing starts.
        if (menuActivityCallback != null) {
            menuActivityCallback.openStop(mTour, stop);
        } else {
            Intent intent = StopIntentFactory.createStopActivityIntent(getActivity(), stop);
            if (intent != null)
                startActivity(intent);
        }
    }

    public void openStop(String marker_id) {
        // Looks the id up within the current tour; a null result is handled by the Stop overload.
        Stop stop = TourMLManager.getInstance().getStopById(mTour, marker_id);
        openStop(stop);
    }

    /**
     * Get a list of marker contains in a stop
     *
     * @param tour tour containing the marker assets
     * @param stop stop that we want extract the list of marker
     *
     * @return a list of marker
     */
    public List<Marker> getMarkers(Tour tour, Stop stop) {
        List<Marker> fragmentmarkers = new ArrayList<>();

        if (stop.getAssetRefList() == null) {
            return fragmentmarkers;
        }

        // Each asset reference with usage "marker" is matched against every tour asset by id. Each
        // match yields one marker, so duplicate asset ids give duplicate markers and an unmatched
        // reference gives none.
        for (AssetRef assetRef : stop.getAssetRefList()) {
            if(!assetRef.getUsage().equals("marker")){
                continue;
            }

            for(Asset asset : tour.getAssetList()){

                if(!assetRef.getId().equals(asset.getId())){
                    continue;
                }

                Marker marker;
                List<Source> sourceList = asset.getSourceList();
                // An asset with at least one source becomes an image marker whose sources are read
                // by position: 0 normal, 1 focus, 2 focus-near, 3 near. For example, two sources
                // load only normal and focus, leaving the near images null.
                if(sourceList != null && sourceList.size()>0){
                    final MarkerState markerState = new MarkerState(getContext());
                    marker = markerState;

                    if(sourceList.size() > 3){
                        // Each image field is set only inside its success callback, from the
                        // stored file of the source found by URI.
                        dataPersistence.getSourceByUri(sourceList.get(3).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                markerState.setImageNear(ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath()));
                            }
                        });
                    }

                    if(sourceList.size() > 2){
                        dataPersistence.getSourceByUri(sourceList.get(2).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                markerState.setImageFocusNear(ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath()));
                            }
                        });
                    }

                    if(sourceList.size() > 1){
                        dataPersistence.getSourceByUri(sourceList.get(1).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                markerState.setImageFocus(ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath()));
                            }
                        });
                    }

                    dataPersistence.getSourceByUri(sourceList.get(0).getUri(), new PersistenceHandler() {
                        @Override
                        public void onSuccessLoadSource(SourceDB source) {
                            markerState.setImageNormal(ImageFactory.createBitmapFromFilePath(getContext(), source.getFilePath()));
                        }
                    });

                } else {
                    // Without sources the marker is a text label whose text comes from the title
                    // property.
                    marker = new MarkerAuto(getContext());
                }

                PropertySet propertySet = asset.getPropertySet();

                if (propertySet != null) {

                    if (propertySet.getList() != null) {
                        Double x = null;
                        Double y = null;
                        Double longitude = null;
                        Double latitude = null;

                        // Properties are read in one pass. x/y and longitude/latitude are
                        // collected separately, and each position is set once both of its halves
                        // have parsed, so the order of properties in the list doesn't matter.
                        for (Property property : propertySet.getList()) {

                            if(property.getName().equals("poi_reference")){
                                // poi_reference links the marker to a stop in the same tour. That
                                // stop's keycode property, if present, replaces the default stop
                                // code "0".
                                marker.stop = TourMLManager.getInstance().getStopById(tour, property.getProperty());
                                String keyCode = TourMLManager.getInstance().getProperty(marker.stop, "keycode");
                                if (keyCode != null)
                                    marker.stopCode = keyCode;
                            }

                            // A property that doesn't fit the marker type is ignored, so
                            // image_size_auto only affects image markers and title only affects
                            // text ones.
                            if(property.getName().equals("image_size_auto") && marker instanceof MarkerState) {
                                ((MarkerState) marker).setSizeAuto(Boolean.parseBoolean(property.getProperty()));
                            }

                            if(property.getName().equals("title") && marker instanceof MarkerAuto) {
                                ((MarkerAuto) marker).setTitle(property.getProperty());
                            }

                            //X and Y map position
                            try {
                                // A value that doesn't parse is printed and leaves its coordinate
                                // null. For example, x="abc" gives no XY position unless a later x
                                // parses, while x="120" with y="45.5" gives XYPosition(120.0,
                                // 45.5).
                                if(property.getName().equals("x"))
                                    x = Double.parseDouble(property.getProperty());
                                if(property.getName().equals("y"))
                                    y = Double.parseDouble(property.getProperty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(x != null && y != null){
                                marker.positionXY = new XYPosition(x,y);
                            }

                            //Gps position
                            try {
                                // GPS follows the same rule: both longitude and latitude must
                                // parse before positionGPS is created.
                                if(property.getName().equals("longitude"))
                                    longitude = Double.parseDouble(property.getProperty());
                                if(property.getName().equals("latitude"))
                                    latitude = Double.parseDouble(property.getProperty());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if(longitude != null && latitude != null){
                                marker.positionGPS = new GPSPosition(longitude,latitude);
                            }
                        }
                    }
                }

                // Every marker records the tour even when no properties were found, in which case
                // its positions and stop stay null.
                marker.tour = tour;
                fragmentmarkers.add(marker);
            }
        }

        return fragmentmarkers;
    }
}
