package com.aldenor.blesdk.client;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.aldenor.blesdk.model.BeaconBattery;
import com.aldenor.blesdk.model.BeaconSerialNumber;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * Volley client of the BLE configuration API. Every call is answered with a JSON array.
 * <p/>
 * Requests, with {base} the api base url (a trailing slash is dropped) and {projectId}, {siteId}
 * url-encoded:
 * <pre>
 * GET  {base}/projects/{projectId}/sites/{siteId}/zones                    -> [Zone..]
 * GET  {base}/projects/{projectId}/sites/{siteId}/beacons                  -> [Beacon..]
 * GET  {base}/projects/{projectId}/sites/{siteId}/triggers?platform={platform} -> [Trigger..]
 * POST {base}/projects/{projectId}/sites/{siteId}/beacons/batteries        body [BeaconBattery..]      -> [..]
 * POST {base}/projects/{projectId}/sites/{siteId}/beacons/serials          body [BeaconSerialNumber..] -> [..]
 * </pre>
 * POST bodies are the Gson JSON of the list, sent as application/json. Listeners run on the main
 * thread.
 */
public class APIClient {

    private static APIClient instance;

    private RequestQueue requestQueue;
    private String projectId;
    private String siteId;
    private String apiBaseUrl;

    private APIClient(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * The first call creates the client on the application context of the given context.
     */
    public static synchronized APIClient getInstance(Context context) {
        if (instance == null) {
            instance = new APIClient(context);
        }
        return instance;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public void getZones(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        get(siteUrl() + "/zones", listener, errorListener);
    }

    public void getBeacons(Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        get(siteUrl() + "/beacons", listener, errorListener);
    }

    /**
     * @param platform the platform the triggers are for, "android" here
     */
    public void getTriggers(String platform, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        get(siteUrl() + "/triggers?platform=" + Uri.encode(platform), listener, errorListener);
    }

    public void postBeaconBatteries(List<BeaconBattery> beaconBatteries, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        post(siteUrl() + "/beacons/batteries", new Gson().toJson(beaconBatteries), listener, errorListener);
    }

    public void postBeaconSerialNumbers(List<BeaconSerialNumber> beaconSerialNumbers, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        post(siteUrl() + "/beacons/serials", new Gson().toJson(beaconSerialNumbers), listener, errorListener);
    }

    private String siteUrl() {
        String base = apiBaseUrl;
        if (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/projects/" + Uri.encode(projectId) + "/sites/" + Uri.encode(siteId);
    }

    private void get(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /**
     * A body that is not a JSON array is reported to the error listener at once.
     */
    private void post(String url, String json, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        JSONArray body;
        try {
            body = new JSONArray(json);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        requestQueue.add(new JsonArrayRequest(Request.Method.POST, url, body, listener, errorListener));
    }
}
