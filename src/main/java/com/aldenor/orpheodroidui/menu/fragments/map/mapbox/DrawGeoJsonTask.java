/*
 * Reads a GeoJSON string on a background thread and draws its route on the map. It takes the
 * geometry of the first feature and, if that geometry is a LineString, turns each coordinate pair
 * into a map point. Back on the main thread, the points are drawn as one polyline of width 2 in a
 * resource colour. A parse failure is logged, and only the points read before it are returned.
 */
package com.aldenor.orpheodroidui.menu.fragments.map.mapbox;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.commons.utils.TextUtils;
import com.aldenor.orpheodroidui.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawGeoJsonTask extends AsyncTask<String, Void, List<LatLng>> {

    Context context;
    MapboxMap mapboxMap;

    DrawGeoJsonTask(Context context, MapboxMap mapboxMap){
        this.context = context;
        this.mapboxMap = mapboxMap;
    }

    @Override
    protected List<LatLng> doInBackground(String... params) {
        List<LatLng> points = new ArrayList<>();
        try {
            // Parse the GeoJSON string and read the geometry of the first feature
            JSONObject geoJsonObject = new JSONObject(
                    params[0]);
            JSONArray features = geoJsonObject.getJSONArray("features");
            // Only features[0] is read, so with an empty features array this throws and the catch
            // below takes over.
            JSONObject geomJson = features.getJSONObject(0).getJSONObject("geometry");
            if (geomJson != null) {
                String type = geomJson.getString("type");
                if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("LineString") ) {
                    JSONArray coordinates = geomJson.getJSONArray("coordinates");
                    for (int i = 0; i < coordinates.length(); i++) {
                        JSONArray latLongCoordinates = coordinates.getJSONArray(i);
                        // GeoJSON positions are [longitude, latitude], so index 1 is the latitude:
                        // [2.35, 48.85] becomes LatLng(48.85, 2.35).
                        LatLng latLng = new LatLng(latLongCoordinates.getDouble(1), latLongCoordinates.getDouble(0));
                        points.add(latLng);
                    }
                }
            }

        } catch (Exception exception) {
            Log.e("DEBUG",
                    "Exception Loading GeoJSON: " + exception.toString());
        }
        return points;
    }

    @Override
    protected void onPostExecute(List<LatLng> points) {
        super.onPostExecute(points);
        // An empty list, from a non-LineString geometry or an early failure, draws nothing.
        if (points.size() > 0){
            mapboxMap.addPolyline(new PolylineOptions()
                    .addAll(points)
                    .color(context.getResources().getColor(R.color.mapbox_geojson_line))
                    .width(2));
        }
    }

}
