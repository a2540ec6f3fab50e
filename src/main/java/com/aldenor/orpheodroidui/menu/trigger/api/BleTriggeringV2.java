/*
 * Fetches the BLE triggering configuration from a remote API and holds the BleScan that is queried
 * for zones during a visit. recoverConfig points the shared APIClient at a project, site and base
 * URL read from string resources. It then chains three requests (zones, beacons, triggers),
 * starting each one only from the previous one's success listener. Only when all three succeed are
 * the raw JSON strings saved together in shared preferences and passed to the handler; the first
 * failure reports onRecoverError and stops the chain. Zone and tour calls are forwarded to the
 * BleScan given through setBleScan, and do nothing or return null until one is set.
 */
package com.aldenor.orpheodroidui.menu.trigger.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.client.APIClient;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleTriggeringV2 implements IBleTriggering {
    Logger LOG = LoggerFactory.getLogger(BleTriggeringV2.class);
    private BleScan bleScan;

    @Override
    public void recoverConfig(final Context context, final RecoverBleTriggeringConfigHandler handler) {
        String projectId = context.getResources().getString(R.string.ble_triggering_rs_project_id);


        // An empty project-specific id falls back to the application id resource.
        if (projectId == null || projectId.length() <= 0)
            projectId = context.getResources().getString(R.string.application_id);

        // Project, site and base URL are all set on the client before any of the requests below is
        // issued.
        APIClient.getInstance(context).setProjectId(projectId);
        APIClient.getInstance(context).setSiteId(context.getResources().getString(R.string.ble_triggering_rs_site_id));
        APIClient.getInstance(context).setApiBaseUrl(context.getResources().getString(R.string.ble_triggering_rs_base_url));

        APIClient.getInstance(context).getZones(new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Held as a final string so the nested listeners can still use it for the final
                // save.
                final String zones = response.toString();


                APIClient.getInstance(context).getBeacons(new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        final String beacons = response.toString();


                        APIClient.getInstance(context).getTriggers("android", new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                String triggers = response.toString();
                                // All three lists go through one editor, so the stored zones,
                                // beacons and triggers come from the same fetch. commit writes
                                // synchronously, before the handler is notified.
                                SharedPreferences mPref = context.getSharedPreferences(
                                        OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mPref.edit();
                                editor.putString("ble_triggering_zones", zones);
                                editor.putString("ble_triggering_beacons", beacons);
                                editor.putString("ble_triggering_triggers", triggers);
                                editor.commit();
                                // The argument order is zones, then triggers, then beacons, as the
                                // handler signature requires.
                                handler.onRecoverSuccess(zones, triggers, beacons);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A trigger failure drops the zones and beacons already fetched,
                                // and nothing is saved.
                                handler.onRecoverError();
                            }
                        });

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handler.onRecoverError();
                    }
                });

            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onRecoverError();
            }
        });
    }

    @Override
    public String getLastCurrentZoneId() {
        // Returns null until setBleScan has been called with a scan.
        if (bleScan != null)
            return bleScan.getCurrentZoneId();
        return null;
    }

    @Override
    public void setCurrentTourId(String tourId) {
        if (bleScan != null) {
            bleScan.setCurrentTourId(tourId);
        }
    }

    @Override
    public void setBleScan(BleScan bleScan) {
        this.bleScan = bleScan;
    }

    @Override
    public BleScan getBleScan() {
        return bleScan;
    }
}
