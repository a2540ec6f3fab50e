/*
 * Shows a stop's map with one marker per located stop, plus an optional GeoJSON route. Marker
 * icons are built when the view is created, before the map is ready. Once the map is ready and
 * every asset of the stop has downloaded, displayMap places the markers and eases the camera to
 * fit them. Each marker's title holds its stop id, which the click listener uses to open the stop
 * and the refresh path uses to grey out stops already played. Every lifecycle callback is
 * forwarded to the MapView, which needs them to run its map.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.fragments.map.MapFragment;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerAuto;
import com.aldenor.orpheodroidui.menu.fragments.map.MarkerState;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StopMapBoxFragment extends MapFragment implements IMenuActionBar {

    protected MapView mapView;
    protected MapboxMap mapboxMap;
    protected ImageView centerUserPosition;
    protected IconFactory iconFactory;
    /**
     * Markers now on the map; displayMap removes them and rebuilds this list, and
     * updateAlreadyVisitedMarkers walks it.
     */
    protected List<Marker> mapboxMarkers = new ArrayList<>();
    /**
     * Normal icon per stop id, filled by createMarkerIcons; a stop whose marker is neither
     * MarkerState nor MarkerAuto gets no entry.
     */
    protected HashMap<String, Icon> markersIcon = new HashMap<>();
    /**
     * Grey icon per stop id, used for stops that are already played.
     */
    protected HashMap<String, Icon> markersIconPressed = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must be set before createMarkerIcons, which builds every Icon through it.
        iconFactory = IconFactory.getInstance(getContext());

        final View view = inflater.inflate(R.layout.stop_mapbox, container, false);
        mapView = view.findViewById(R.id.stop_mapbox_mapview);
        // The MapView must receive onCreate before the other MapView calls below.
        mapView.onCreate(savedInstanceState);
        centerUserPosition = view.findViewById(R.id.stop_mapbox_center_user_position);
        createMarkerIcons();

        // The style is set before the async map request: resource defaults, overridden by theme
        // and then by stop properties.
        mapView.setStyleUrl(getStyleURL(getContext(), mStop));
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap _mapboxMap) {

                // Until this callback runs the field is null, so displayMap is only reached from
                // inside it.
                mapboxMap = _mapboxMap;

                mapboxMap.getUiSettings().setLogoEnabled(false);
                mapboxMap.getUiSettings().setAttributionEnabled(false);

                // The location layer is turned on only when the gps resource flag is set.
                if (getResources().getBoolean(R.bool.gps)) {

                    mapboxMap.setMyLocationEnabled(true);

                    // Foreground tint is opaque white (0xFFFFFFFF), applied with SRC_IN so only
                    // the icon's shape is colored.
                    mapboxMap.getMyLocationViewSettings().setBackgroundTintColor(getResources().getColor(R.color.map_user_position_bg));
                    ((BitmapDrawable) mapboxMap.getMyLocationViewSettings().getForegroundDrawable().getCurrent()).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
                if (TourMLManager.getInstance().getProperty(mStop, "mapbox_display_center_position_button") != null) {
                    // The property must be exactly "true", since equals is case sensitive; any
                    // other value leaves the button hidden.
                    if (TourMLManager.getInstance().getProperty(mStop, "mapbox_display_center_position_button").equals("true")) {
                        centerUserPosition.setVisibility(View.VISIBLE);
                        centerUserPosition.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mapView.getMapAsync(new OnMapReadyCallback() {
                                    @Override
                                    public void onMapReady(MapboxMap _mapboxMap) {
                                        // Before the first location fix this is null and the tap
                                        // does nothing; otherwise the camera moves to the user and
                                        // keeps the current zoom.
                                        if (_mapboxMap.getMyLocation() != null) {
                                            LatLng position = new LatLng(_mapboxMap.getMyLocation().getLatitude(), _mapboxMap.getMyLocation().getLongitude());

                                            _mapboxMap.setCameraPosition(new CameraPosition.Builder()
                                                    .target(position)
                                                    .zoom(_mapboxMap.getCameraPosition().zoom)
                                                    .build());
                                        }
                                    }
                                });

                            }
                        });
                    }
                }
                mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        ((OrpheoApplication) getActivity().getApplication()).setLocation(mapboxMap.getMyLocation());
                        // The title was set to the stop id in displayMap.
                        openStop(marker.getTitle());
                        // Returning true marks the click as handled by this listener.
                        return true;
                    }
                });

                // Markers are placed only after all of the stop's assets have downloaded, not as
                // soon as the map is ready.
                DownloadManager.getInstance().downloadStopAssets(getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                    @Override
                    public void onStartDownload() {
                        Log.d("DEBUG", "Download Started");
                    }

                    @Override
                    public void onDownloadedAsset(DownloadAsset downloadAsset) {

                    }

                    @Override
                    public void onDownloadedAllAssets() {
                        Log.d("DEBUG", "Map assets are ready");
                        // Null once the user has left the map before the download ended.
                        Activity activity = getActivity();
                        // getActivity() is null once the fragment has left its activity, so the
                        // markers are not drawn then.
                        if (activity == null) {
                            return;
                        }
                        // displayMap works on the map and the views, so it is moved to the UI
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayMap();
                            }
                        });

                    }
                });
            }
        });

        return view;
    }

    /**
     * Rebuilds every marker from the markers list, picks the normal or grey icon by played state,
     * fits the camera and may start the GeoJSON route task. It needs mapboxMap to be set and the
     * icons to be built.
     */
    private void displayMap() {

        if (mapboxMarkers != null) {
            for (com.mapbox.mapboxsdk.annotations.Marker mapboxMarker : mapboxMarkers) {
                mapboxMap.removeMarker(mapboxMarker);
            }
        }
        // The old markers were just removed from the map, so a new list avoids keeping stale
        // references.
        mapboxMarkers = new ArrayList<>();

        LatLngBounds.Builder latLngBoundsBuilder = new LatLngBounds.Builder();
        // Place Markers

        for (com.aldenor.orpheodroidui.menu.fragments.map.Marker marker : markers) {
            // A marker with no GPS position or no stop is skipped and does not count toward the
            // bounds.
            if (marker.positionGPS != null && marker.stop != null) {
                double lat = marker.positionGPS.getLatitude();
                double lng = marker.positionGPS.getLongitude();
                LatLng latLng = null;
                try {
                    // If the constructor rejects the coordinates, latLng stays null and this stop
                    // gets no marker.
                    latLng = new LatLng(lat, lng);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                if (latLng != null) {
                    boolean containMarker = false;
                    for (String stopId : menuActivityCallback.getStopsAlreadyPlayed()) {
                        if (stopId.equals(marker.stop.getId())) {
                            containMarker = true;
                        }
                    }

                    // For a marker of a subclass that createMarkerIcons does not handle, both maps
                    // miss and iconMapb is null.
                    Icon iconMapb = null;
                    if (containMarker) {
                        iconMapb = markersIconPressed.get(marker.stop.getId());
                    } else {
                        iconMapb = markersIcon.get(marker.stop.getId());
                    }

                    // The stop id is stored as the title so the click listener and
                    // updateAlreadyVisitedMarkers can map a marker back to its stop.
                    mapboxMarkers.add(mapboxMap.addMarker(new MarkerOptions()
                            .position(latLng)
                            .icon(iconMapb)
                            .setTitle(marker.stop.getId())));
                    // Only placed markers widen the bounds, so the camera frames just what is
                    // shown.
                    latLngBoundsBuilder.include(latLng);
                }
            }
        }


        // Fit the camera to the markers after a short delay
        Handler handler = new Handler();
        // After 333 ms, eases the camera over 1000 ms to fit the bounds with 200 px of padding.
        // Any exception from building the bounds or moving the camera is swallowed, and the camera
        // stays where it was.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBoundsBuilder.build(), 200), 1000);
                } catch (Exception e) {

                }
            }
        }, 333);


        // The route is drawn only if the stop defines mapbox_geojson; parsing happens in
        // DrawGeoJsonTask off the main thread.
        if (TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson") != null) {
            new DrawGeoJsonTask(getContext(), mapboxMap).execute(TourMLManager.getInstance().getProperty(mStop, "mapbox_geojson"));
        }
    }

    /**
     * Builds two icons per stop id, a normal one and a grey one. Image markers are desaturated for
     * their grey icon. Label markers are drawn onto a themed or a grey base shape with their title
     * written on top.
     */
    private void createMarkerIcons() {

        // mutate: the colours set below stay on these copies, not on the resource's shared state.
        Drawable drawable = getResources().getDrawable(R.drawable.mapbox_marker).mutate();
        // The marker drawable's current layer must be a GradientDrawable, or this cast throws.
        GradientDrawable gradDrawable = (GradientDrawable) drawable.getCurrent();
        // Without a theme colour, the base keeps the colour defined in the drawable resource.
        if (ThemeManager.getInstance().getProperty("theme_map_marker_bg_color") != null) {
            gradDrawable.setColor(ThemeManager.getInstance().getProperty("theme_map_marker_bg_color"));
        }
        Bitmap      defaultBitmap   = ImageFactory.drawableToBitmap(drawable);
        Drawable drawablePressed = getResources().getDrawable(R.drawable.mapbox_marker).mutate();
        GradientDrawable gradDrawablePressed = (GradientDrawable) drawablePressed.getCurrent();
        // The grey base always uses Color.GRAY, whatever the theme says.
        gradDrawablePressed.setColor(Color.GRAY);
        Bitmap      bitmapDrawablePressed   =   ImageFactory.drawableToBitmap(drawablePressed);

        for (com.aldenor.orpheodroidui.menu.fragments.map.Marker marker : markers) {

            // IMAGE MARKERS
            if (marker instanceof MarkerState){
                MarkerState markerState = (MarkerState) marker;
                Bitmap imageNormal = markerState.getImageNormal();

                Icon mapboxMarkerIcon = iconFactory.fromBitmap(imageNormal);
                markersIcon.put(markerState.stop.getId(), mapboxMarkerIcon);

                // The grey icon is a new ARGB bitmap of the same size, so the normal image stays
                // untouched.
                Bitmap imagePressed = Bitmap.createBitmap(imageNormal.getWidth(), imageNormal.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imagePressed);
                Paint paint = new Paint();
                ColorMatrix colorMatrix = new ColorMatrix();
                // Saturation 0 turns the colours to grey while keeping alpha, so the marker shape
                // stays the same.
                colorMatrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                paint.setColorFilter(filter);
                canvas.drawBitmap(imageNormal, 0, 0, paint);
                Icon mapboxMarkerIconPressed = iconFactory.fromBitmap(imagePressed);

                markersIconPressed.put(markerState.stop.getId(), mapboxMarkerIconPressed);

            }// LABEL MARKERS
            else if (marker instanceof MarkerAuto){
                MarkerAuto markerAuto = (MarkerAuto) marker;
                // Each marker writes on its own mutable copy, because writeOnBitmap draws in place
                // and the base is reused for every marker.
                Bitmap myBitmap = writeOnBitmap(defaultBitmap.copy(Bitmap.Config.ARGB_8888, true), markerAuto.title);
                Icon mapboxMarkerIcon = iconFactory.fromBitmap(myBitmap);
                markersIcon.put(markerAuto.stop.getId(), mapboxMarkerIcon);

                Bitmap myBitmapPressed = writeOnBitmap(bitmapDrawablePressed.copy(Bitmap.Config.ARGB_8888, true), markerAuto.title);
                Icon mapboxMarkerIconPressed = iconFactory.fromBitmap(myBitmapPressed);
                markersIconPressed.put(markerAuto.stop.getId(), mapboxMarkerIconPressed);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each MapView lifecycle call follows the fragment's own super call, step for step.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Runs refresh on each resume, so stops played while away are greyed on return.
        refresh();

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView belongs to the fragment's view, so it is destroyed with that view.
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the MapView add its own state to the bundle it later reads in onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Updates the title bar and the played markers. It may then queue a relayout of the map when
     * the menu_force_fragments_redraw_layout flag is set.
     */
    @Override
    public void refresh() {
        updateActionBar();
        updateAlreadyVisitedMarkers();

        // getResources() needs the fragment to be attached, hence the isAdded check.
        if (isAdded()) {

            if (getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout)) {
                if (mapView != null) {

                    // A zero delay still queues requestLayout behind the work already waiting on
                    // the view's thread, rather than running it now.
                    mapView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mapView.requestLayout();
                        }
                    }, 0);
                }
            }
        }
    }

    /**
     * Only ever switches icons to grey; a marker whose stop is no longer played keeps its grey
     * icon until displayMap runs again.
     */
    protected void updateAlreadyVisitedMarkers(){
        for (com.mapbox.mapboxsdk.annotations.Marker marker : mapboxMarkers){
            boolean containMarker = false;
            for (String stopId : menuActivityCallback.getStopsAlreadyPlayed()) {
                // Titles are stop ids set in displayMap; a marker without a title is never
                // matched.
                if (marker.getTitle() != null && stopId.equals(marker.getTitle())) {
                    containMarker = true;
                }
            }
            if (containMarker){
                // If there is no grey icon for that id, get returns null and that null is passed
                // as the icon.
                marker.setIcon(markersIconPressed.get(marker.getTitle()));
            }
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public void updateActionBar() {
        // Only the fragment that is shown now writes to the shared action bar.
        if (menuActivityCallback != null && menuActivityCallback.isCurrentFragment(this)) {

            final OrpheoActionBar orpheoActionBar = menuActivityCallback.getOrpheoActionBar();
            TextView titleTextView = orpheoActionBar.getTitleTextView();
            if (mStop != null && mStop.getTitle() != null) {
                if (displayKeycodeBeforeTitle && keycode != null) {
                    // With the flag set and a keycode present, keycode 12 and title "Garden" show
                    // as "12 - Garden".
                    titleTextView.setText(keycode + " - " + mStop.getTitle());
                } else {
                    titleTextView.setText(mStop.getTitle());
                }
            }

            // When this activity is not the task root, a back button is shown, and it finishes the
            // activity.
            if (!getActivity().isTaskRoot()) {
                orpheoActionBar.displayBack(true);
                orpheoActionBar.setOnClickBackListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().finish();
                    }
                });
            } else {
                orpheoActionBar.displayBack(false);
            }
        }
    }

    /**
     * Draws white anti-aliased 20 dp text centred on the given bitmap and returns that same
     * bitmap, so the bitmap must be mutable.
     */
    public Bitmap writeOnBitmap(Bitmap bitmap, String text) {

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(ImageFactory.convertDpToPixel(getContext(), 20));
        paint.setTextAlign(Paint.Align.CENTER);

        float yPos = ImageFactory.convertDpToPixel(getContext(), 7);

        Canvas canvas = new Canvas(bitmap);
        // drawText places the baseline at y, so the baseline goes 7 dp below the centre. For a 100
        // px high bitmap at density 2 it lands at 50 + 14 = 64 px, which puts the glyphs around
        // the middle.
        canvas.drawText(text, bitmap.getWidth() / 2, bitmap.getHeight() / 2 + yPos, paint);

        return bitmap;

    }


    public static String getStyleURL(Context context, Stop currentStop) {

        String accountName = context.getResources().getString(R.string.mapbox_account_name);
        if (ThemeManager.getInstance().getPropertyString("settings_mapbox_account_name") != null) {
            accountName = ThemeManager.getInstance().getPropertyString("settings_mapbox_account_name");
        }

        String styleId = context.getResources().getString(R.string.mapbox_default_style);
        if (ThemeManager.getInstance().getPropertyString("tours_mapbox_uuid") != null){
             styleId = ThemeManager.getInstance().getPropertyString("tours_mapbox_uuid");
        }

        String combinedId = TourMLManager.getInstance().getProperty(currentStop, Arrays.asList("map_mapbox_ID", "mapbox_uuid"));
        if (combinedId != null ){
            styleId = combinedId;
        }
        String url = "mapbox://styles/" + accountName + "/" + styleId;
        Log.e("DEBUG", "mapbox url " + url);
        return url;
    }



    @Override
    public void updateUserPosition(double longitude, double latitude, double altitude, float accuracy) {
    }
}
