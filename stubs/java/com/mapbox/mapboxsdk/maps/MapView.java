/*
 * Stand-in for com.mapbox.mapboxsdk.maps.MapView of the Mapbox Maps SDK for Android 5.5.1. The served AAR's
 * MapView is a native OpenGL renderer (libmapbox-gl) that cannot load on the JVM / Robolectric; the build puts
 * this class in place of the AAR's (the rest of the AAR, annotations, camera and geometry classes, is used as
 * served). Only the members this app calls.
 *
 * It draws no map. It keeps the style URL and hands getMapAsync callers its one MapboxMap (stand-in, see
 * MapboxMap.java), which keeps markers, polylines and camera as plain state. As the SDK does, the map is ready
 * only after onCreate: the first callbacks run on the main thread once it is, later ones at once. The lifecycle
 * calls are recorded and change nothing else. Like the SDK's, it shows the logo and attribution views that
 * UiSettings turns on and off.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private String styleUrl;
    private boolean created;
    private boolean ready;
    private boolean started;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ImageView logo = new ImageView(context);
        ImageView attribution = new ImageView(context);
        addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        addView(attribution, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        mapboxMap = new MapboxMap(this, logo, attribution);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (!waiting.isEmpty()) {
            postReady();
        }
    }

    public void onStart() {
        started = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isResumed() {
        return resumed;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setStyleUrl(String url) {
        styleUrl = url;
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(mapboxMap);
            return;
        }
        waiting.add(callback);
        if (created && waiting.size() == 1) {
            postReady();
        }
    }

    private void postReady() {
        post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
                waiting.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mapboxMap);
                }
            }
        });
    }
}
