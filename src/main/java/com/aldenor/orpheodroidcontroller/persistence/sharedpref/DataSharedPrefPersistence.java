/*
 * Keeps the app's configuration and downloaded content as entries in a single private
 * SharedPreferences file. Scalar settings (application id, version id) are stored as plain
 * strings, and the server URI list and model objects are stored as Gson JSON. Fixed keys hold the
 * settings, while tours, applications and sources are keyed by their own id or URI. Loaders report
 * results through the PersistenceHandler callbacks, the "is…Saved" checks only test whether a key
 * exists, and savers write synchronously with commit, except the last-modified stamp, which uses
 * apply.
 */
package com.aldenor.orpheodroidcontroller.persistence.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public class DataSharedPrefPersistence implements IDataPersistence {


    /**
     * Log tag shared by every Log.e call in this class.
     */
    private String TAG = "DEBUG";
    //Common preference file
    private String mySharedPrefFile = "sharedPref.db";
    //Fields for persistence
    private static String PREFS_VERSION_ID = "version_id";
    /**
     * The URI list is stored as one JSON array string, not one entry per URI.
     */
    private static String PREFS_SERVER_URI = "server_uris";
    private static String PREFS_APPLICATION_ID = "application_id";
    private static String PREFS_TOURSET = "tourset";
    //Context
    private Context mContext;


    /**
     * The context is held for the object's lifetime, and every method reopens the preference file
     * through it.
     */
    public DataSharedPrefPersistence(Context context) {
        mContext = context;
    }


    /**
     * Get server URI saved in persistence
     *
     * @return server URI
     */
    @Override
    public String[] getServerURIs() {
        // With no saved entry, json is null and Gson.fromJson returns null, so callers get null
        // rather than an empty array; a saved ["a","b"] comes back as a two-element array.
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        String json = prefs.getString(PREFS_SERVER_URI, null);
        Gson gson = new Gson();
        return gson.fromJson(json, String[].class);
    }

    /**
     * Get Application ID saved in persistence
     *
     * @return Application ID
     */
    @Override
    public String getApplicationId() {
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        return prefs.getString(PREFS_APPLICATION_ID, null);
    }

    @Override
    public String getVersionId() {
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        return prefs.getString(PREFS_VERSION_ID, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getApplicationById(String id, PersistenceHandler handler) {
        // The application is stored under its own id as key, as written by saveApplication.
        SharedPreferences prefs                 = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        Gson              gson                  = new Gson();
        // With the "" default, a missing id deserializes to null, and onSuccessLoadApplication is
        // still called with that null.
        String            applicationInJson     = prefs.getString(id, "");
        Application       applicationFromPrefs  = gson.fromJson(applicationInJson, Application.class);
        handler.onSuccessLoadApplication(applicationFromPrefs);
    }

    @Override
    public void getTourSet(PersistenceHandler persistenceHandler) {
        SharedPreferences prefs            = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        Gson              gson             = new Gson();
        // As in getApplicationById, an absent tour set reaches onSuccessLoadTourSet as null
        // instead of going to onFailure.
        String            tourSetJson      = prefs.getString(PREFS_TOURSET, "");
        TourSet       tourSetFromPrefs = gson.fromJson(tourSetJson, TourSet.class);
        persistenceHandler.onSuccessLoadTourSet(tourSetFromPrefs);
    }

    @Override
    public boolean isTourSetSaved() {
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        // The literal "null" default lets a missing key and a tour set saved as null (which Gson
        // writes as "null") both report false.
        String tourSetJson  =   prefs.getString( PREFS_TOURSET, "null" );

        if( tourSetJson.equals( "null" ) ) return false;
        else return true;

    }

    @Override
    public void saveTourSet(TourSet tourSet, PersistenceHandler persistenceHandler) {
        Log.e(TAG, "saveTourSet");
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // The handler is never called, so callers get no completion callback from this save.
        String json = gson.toJson(tourSet);
        editor.putString(PREFS_TOURSET, json);
        editor.commit();
    }

    @Override
    public void getTourById(String id, PersistenceHandler handler) {
        SharedPreferences prefs        = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        Gson              gson         = new Gson();
        // A tour id absent from the file yields "", which Gson reads as null and which then takes
        // the onFailure(null) branch.
        String            tourInJson   = prefs.getString(id, "");

        // Only this loader turns a missing entry into onFailure, while the other loaders pass null
        // to their success callbacks.
        Tour tour = gson.fromJson(tourInJson, Tour.class);
        if (tour != null)
            handler.onSuccessLoadTour(tour);
        else
            handler.onFailure(null);
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        Log.e(TAG, "save tour : " + tour.getId());
        try {
            // Save detail of tour
            SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(tour);
            // The tour's own id is the key, and that is the key getTourById and isTourSaved read
            // back.
            editor.putString(tour.getId(), json);
            editor.commit();

            // handler may be null on success; only the success callback is guarded.
            if (handler != null)
                handler.onSuccessSaveTour(tour);
        } catch (Error e) {
            handler.onFailure(e);
        }
    }

    @Override
    public boolean isTourSaved(String tourId) {
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        // Same "null"-sentinel test as isTourSetSaved, applied to a tour keyed by its id.
        String tourString = prefs.getString(tourId, "null");

        Log.e(TAG,"isTourSaved " + tourId + " ?");
        if (tourString.equals("null")) {
            Log.e(TAG, "false");

            return false;
        }
        else {
            Log.e(TAG,"true");

            return true;
        }
    }

    @Override
    public void getSourceByUri(String fileUrl, PersistenceHandler handler) {
        SharedPreferences prefs         = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        // Sources are keyed by their URI; a missing URI yields "", and onSuccessLoadSource then
        // receives null.
        String            assetInJson   = prefs.getString(fileUrl, "");
        GsonBuilder builder = new GsonBuilder();
        Gson gson1 = builder.create();
        SourceDB source1 = gson1.fromJson(assetInJson , SourceDB.class);
        handler.onSuccessLoadSource(source1);
    }

    @Override
    public void getSourcesByUris(PersistenceHandler handler, String... fileUrls) {
    }

    @Override
    public void saveServerURIs(String[] serverUris) {
        Gson gson = new Gson();
        // Stores the whole array, replacing any earlier list. For example, ["a","b"] is written as
        // the string ["a","b"], and getServerURIs parses it back.
        String json = gson.toJson(serverUris);
        Log.e(TAG, "saveServerURI : " + json);
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_SERVER_URI, json);
        editor.commit();

    }

    @Override
    public void saveApplicationID(String applicationID) {
        Log.e(TAG, "saveApplicationID : " + applicationID);
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_APPLICATION_ID, applicationID);
        editor.commit();


    }

    @Override
    public void saveVersionID(String versionID) {
        Log.e(TAG, "saveVersionID : " + versionID);
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_VERSION_ID, versionID);
        editor.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveApplication(Application application, PersistenceHandler persistenceHandler) {
        Log.e(TAG, "saveApplication");
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(application);
        // Keyed by application.getId(), which is the same id getApplicationById and
        // isApplicationSaved look up.
        editor.putString(application.getId(), json);
        editor.commit();
    }

    @Override
    public void saveSource(SourceDB source, PersistenceHandler persistenceHandler) {
        Log.e(TAG, "save asset : " + source.getUri());
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(source);
        // Keyed by source.getUri(), to match getSourceByUri and isSourceSaved.
        editor.putString(source.getUri(), json);
        editor.commit();

    }

    @Override
    public boolean isApplicationSaved(String applicationId) {
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        String applicationJson   =   prefs.getString( applicationId, "null" );

        if( applicationJson.equals( "null" ) )
            return false;
        else
            return true;
    }

    @Override
    public boolean isSourceSaved(String fileUrl) {
        SharedPreferences prefs = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        String sourceJson   =   prefs.getString( fileUrl, "null" );
        if( sourceJson.equals( "null" ) ) return false;
        else return true;

    }


    @Override
    public void saveTourLastModified(String tourId, String lastModified ) {
        Log.e(TAG, "saveTourLastModified : " + tourId);
        SharedPreferences prefs  = mContext.getSharedPreferences(mySharedPrefFile, mContext.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The "_last_modified" suffix keeps this stamp apart from the tour JSON stored under the
        // bare tour id. For example, tour "t1" gets the key "t1_last_modified".
        editor.putString( tourId + "_last_modified", lastModified);
        // apply writes asynchronously, unlike the commit used elsewhere; the in-memory preferences
        // still show the value to an immediate getTourLastModified.
        editor.apply();
    }

    @Override
    public String getTourLastModified( String tourID ) {
        SharedPreferences prefs = mContext.getSharedPreferences( mySharedPrefFile, mContext.MODE_PRIVATE );
        // Returns "" when no stamp was ever saved for the tour.
        return prefs.getString( tourID + "_last_modified", "" );
    }

    @Override
    public boolean areSourcesSaved(Asset asset) {
        return false;
    }

}
