/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Maps SDK for Android 5.5.1: the map object of
 * the MapView stand-in (see MapView.java; the SDK's map object drives the native renderer). Only the members
 * this app and the AAR classes it runs (camera updates, annotations) call.
 *
 * Plain state: the markers and polylines added (built by the AAR's MarkerOptions/PolylineOptions), the camera
 * position (setCameraPosition; easeCamera takes the position the CameraUpdate computes, a bounds update asking
 * getCameraForLatLngBounds, which here centres the bounds and keeps the zoom), and the my-location switch. The
 * user's location is the last one Android's LocationManager knows (GPS provider) while my-location is on, as
 * the SDK's location engine would report it. Nothing is drawn, so a tap on a marker is made with clickMarker.
 * The UiSettings and MyLocationViewSettings are the AAR's own, on plain views.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.R;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.widgets.CompassView;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationView;
import com.mapbox.mapboxsdk.maps.widgets.MyLocationViewSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MapboxMap {

    private final Context context;
    private final UiSettings uiSettings;
    private final MyLocationViewSettings myLocationViewSettings;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;

    MapboxMap(MapView mapView, ImageView logo, ImageView attribution) {
        context = mapView.getContext();
        uiSettings = new UiSettings(null, null, new CompassView(context), attribution, logo);
        myLocationViewSettings = new MyLocationViewSettings(new MyLocationView(context), null, null);
        myLocationViewSettings.setForegroundDrawable(ContextCompat.getDrawable(context, R.drawable.mapbox_mylocation_icon_default),
                ContextCompat.getDrawable(context, R.drawable.mapbox_mylocation_icon_bearing));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public MyLocationViewSettings getMyLocationViewSettings() {
        return myLocationViewSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last GPS location Android knows while my-location is on, else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager == null ? null : manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(@NonNull CameraPosition position) {
        cameraPosition = position;
    }

    /** Moves the camera at once to where the update leads (no animation is played). */
    public void easeCamera(CameraUpdate update, int durationMs) {
        CameraPosition position = update.getCameraPosition(this);
        if (position != null) {
            cameraPosition = position;
        }
    }

    /** The camera showing these bounds: centred on them, at the current zoom (no projection here). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return new CameraPosition.Builder(cameraPosition).target(bounds.getCenter()).build();
    }

    public Marker addMarker(@NonNull MarkerOptions options) {
        Marker marker = options.getMarker();
        markers.add(marker);
        return marker;
    }

    public void removeMarker(@NonNull Marker marker) {
        markers.remove(marker);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public Polyline addPolyline(@NonNull PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** A tap on this marker (stand-in: nothing is drawn to tap): the listener's answer, false without one. */
    public boolean clickMarker(Marker marker) {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }
}
