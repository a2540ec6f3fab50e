/*
 * Stand-in for com.mapbox.mapboxsdk.Mapbox of the Mapbox Maps SDK for Android 5.5.1. The served AAR's class
 * cannot run here: getInstance builds a location source on the LOST location library, which the SDK does not
 * bring along (its map view, the only user of it, is a native renderer that cannot load either, see
 * maps/MapView.java). The build puts this class in place of the AAR's. Only the members this app and the
 * AAR's classes it runs call: it keeps the application context and the access token, no telemetry, no
 * location engine.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private static Mapbox INSTANCE;

    private final Context context;
    private final String accessToken;
    private Boolean connected;

    private Mapbox(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }

    /** The first call keeps the application context and the token; later calls return the same instance. */
    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (INSTANCE == null) {
            INSTANCE = new Mapbox(context.getApplicationContext(), accessToken);
        }
        return INSTANCE;
    }

    public static String getAccessToken() {
        return INSTANCE == null ? null : INSTANCE.accessToken;
    }

    public static Context getApplicationContext() {
        return INSTANCE == null ? null : INSTANCE.context;
    }

    public static synchronized void setConnected(Boolean connected) {
        if (INSTANCE != null) {
            INSTANCE.connected = connected;
        }
    }

    /** As the SDK: the value set, else true (the network state is not watched here). */
    public static synchronized Boolean isConnected() {
        return INSTANCE == null || INSTANCE.connected == null ? Boolean.TRUE : INSTANCE.connected;
    }
}
