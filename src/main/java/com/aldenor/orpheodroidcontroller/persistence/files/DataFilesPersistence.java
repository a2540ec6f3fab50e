/*
 * Stores the Orpheo data as files under a database folder in the app's external files directory.
 * Server uris, the application id and the version id sit as single files at its root, while
 * applications, tours and sources are Gson JSON files in subfolders named by id. Calls read or
 * write synchronously through IO and, where a handler is called, do so before returning. Source
 * files are named after the last path segment of their uri, so saveSource, getSourceByUri,
 * isSourceSaved and getSourcesByUris share that rule. The constructor creates the folders that
 * every later call writes into.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;

import com.google.gson.Gson;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidutils.IO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe pour la persistence des données Orpheo par fichiers
 */
public class DataFilesPersistence implements IDataPersistence {

    /**
     * File names at the database root; each holds one plain value or, for server_uris, a JSON
     * array.
     */
    private static String FILE_SERVER_URI = "server_uris";
    private static String FILE_APPLICATION_ID = "application_id";
    private static String FILE_VERSION_ID = "version_id";

    /**
     * Subfolder names end with a slash so an id can be appended directly, e.g. tours/ plus 12
     * gives tours/12.
     */
    private static String DIR_APPLICATIONS = "applications/";
    private static String DIR_SOURCES = "sources/";
    private static String DIR_TOURS = "tours/";

    private static String TOUR_LAST_MODIFIED = "tour_last_modified";


    private String DATABASE_PATH;

    public DataFilesPersistence(Context context) {
        // Ends with /database/, so file and folder names below are appended without a separator.
        DATABASE_PATH = context.getExternalFilesDir(null) + "/database/";

        // mkdirs also creates missing parents; existing folders are left as they are.
        File file = new File(DATABASE_PATH);
        if (!file.exists()) file.mkdirs();

        file = new File(DATABASE_PATH + DIR_APPLICATIONS);
        if (!file.exists()) file.mkdirs();

        file = new File(DATABASE_PATH + DIR_TOURS);
        if (!file.exists()) file.mkdirs();

        file = new File(DATABASE_PATH + DIR_SOURCES);
        if (!file.exists()) file.mkdirs();
    }

    @Override
    public String[] getServerURIs() {
        File file = new File(DATABASE_PATH + FILE_SERVER_URI);
        // No file means no uris were ever saved, reported as null rather than an empty array.
        if (!file.exists()) return null;

        String json = IO.readFromFile(file.getAbsolutePath());
        // Reads back the JSON array written by saveServerURIs, e.g. ["a","b"] becomes a
        // two-element array.
        String[] serverURIs = new Gson().fromJson(json, String[].class);
        return serverURIs;
    }

    @Override
    public String getApplicationId() {
        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);
        // Returns the file content as written by saveApplicationID, or null when that file does
        // not exist.
        if (file.exists()) return IO.readFromFile(file.getAbsolutePath());
        return null;
    }

    @Override
    public String getVersionId() {
        File file = new File(DATABASE_PATH + FILE_VERSION_ID);
        if (file.exists()) return IO.readFromFile(file.getAbsolutePath());
        return null;
    }

    @Override
    public void getApplicationById(String applicationId, PersistenceHandler handler) {
        // The id is the file name, matching saveApplication, which names the file by
        // application.getId().
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + applicationId);
        if (file.exists()) {
            String json = IO.readFromFile(file.getAbsolutePath());
            handler.onSuccessLoadApplication(new Gson().fromJson(json, Application.class));
        } else {
            // A missing file goes to onFailure with this message; each call reaches exactly one of
            // the two callbacks.
            handler.onFailure(new Throwable("APPLICATION NOT FOUND"));
        }
    }

    @Override
    public void getTourById(String tourId, PersistenceHandler handler) {
        File file = new File(DATABASE_PATH + DIR_TOURS + tourId);
        if (file.exists()) {
            String json = IO.readFromFile(file.getAbsolutePath());
            handler.onSuccessLoadTour(new Gson().fromJson(json, Tour.class));
        } else {
            handler.onFailure(new Throwable("TOUR NOT FOUND"));
        }
    }

    @Override
    public void getSourceByUri(String uri, PersistenceHandler handler) {
        if (uri != null) {
            // Keeps the text after the last slash, e.g. a/b/42 gives 42; with no slash lastIndexOf
            // is -1, so the whole uri is kept. Different uris with the same last segment therefore
            // share one file.
            String sourceID = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
            File file = new File(DATABASE_PATH + DIR_SOURCES + sourceID);
            if (file.exists()) {
                String json = IO.readFromFile(file.getAbsolutePath());
                handler.onSuccessLoadSource(new Gson().fromJson(json, SourceDB.class));
            } else {
                handler.onFailure(new Throwable("SOURCE NOT FOUND"));
            }
        } else {
            // A null uri is reported as a failure here, whereas isSourceSaved and saveSource call
            // substring on it directly.
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
        }
    }

    @Override
    public void saveServerURIs(String[] serverURIS) {
        File file = new File(DATABASE_PATH + FILE_SERVER_URI);
        if (!file.exists()) {
            try {
                // A creation error is only printed; the write below still runs.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Gson writes the array as JSON, which getServerURIs parses back.
        String json = new Gson().toJson(serverURIS);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public void saveApplicationID(String applicationID) {
        File file = new File(DATABASE_PATH + FILE_APPLICATION_ID);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), applicationID);
    }

    @Override
    public void saveVersionID(String versionId) {
        File file = new File(DATABASE_PATH + FILE_VERSION_ID);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), versionId);
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {
        // Overwrites any earlier copy with the same id; the handler receives no callback on this
        // path.
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + application.getId());
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = new Gson().toJson(application);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public void saveTourSet(TourSet tourSet, PersistenceHandler handler) {

    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        // Only an exception from this block reaches the handler, through onFailure; on success no
        // callback is made.
        try {
            File file = new File(DATABASE_PATH + DIR_TOURS + tour.getId());
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String json = new Gson().toJson(tour);
            IO.writeToFile(file.getAbsolutePath(), json);
        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure(e);
        }
    }

    @Override
    public void saveSource(SourceDB sourceDB, PersistenceHandler handler) {
        // The uri must be non-null; its last segment names the file, the same rule as
        // getSourceByUri.
        String uri = sourceDB.getUri();
        String sourceID = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
        File file = new File(DATABASE_PATH + DIR_SOURCES + sourceID);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String json = new Gson().toJson(sourceDB);
        IO.writeToFile(file.getAbsolutePath(), json);
    }

    @Override
    public boolean isApplicationSaved(String applicationID) {
        File file = new File(DATABASE_PATH + DIR_APPLICATIONS + applicationID);
        if (file.exists())
            return true;
        else
            return false;
    }

    @Override
    public boolean isTourSaved(String tourID) {
        File file = new File(DATABASE_PATH + DIR_TOURS + tourID);
        if (file.exists())
            return true;
        else
            return false;
    }

    @Override
    public boolean isSourceSaved(String uri) {
        // Same naming rule as getSourceByUri; a null uri throws a NullPointerException here.
        String sourceID = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
        File file = new File(DATABASE_PATH + DIR_SOURCES + sourceID);
        if (file.exists())
            return true;
        else
            return false;
    }

    @Override
    public boolean areSourcesSaved(Asset asset) {
        // Starts true, so an asset with a null or empty source list counts as saved; any missing
        // file makes it false, e.g. two sources with one file present give false.
        boolean areSaved = true;
        if (asset.getSourceList() != null) {
            for (Source source : asset.getSourceList()) {
                if (!isSourceSaved(source.getUri())) {
                    areSaved = false;
                }
            }
        }
        return areSaved;
    }

    @Override
    public boolean isTourSetSaved() {
        return false;
    }


    @Override
    public void saveTourLastModified(String tourId, String lastModified) {
        // Stored beside the tour JSON in tours/ under a suffixed name, e.g. tour 12 uses
        // 12_last_modified.
        File file = new File(DATABASE_PATH + DIR_TOURS + tourId + "_last_modified");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        IO.writeToFile(file.getAbsolutePath(), lastModified);
    }

    @Override
    public String getTourLastModified(String tourId) {
        // Null means no value was ever saved for this tour.
        File file = new File(DATABASE_PATH + DIR_TOURS + tourId + "_last_modified");
        if (file.exists()) {
            return IO.readFromFile(file.getAbsolutePath());
        }
        return null;
    }

    @Override
    public void getTourSet(PersistenceHandler handler) {

    }

    @Override
    public void getSourcesByUris(PersistenceHandler handler, String... uris) {
        // Results keep the order of the given uris. Null uris are left out of the list. A null
        // array or a missing file ends the call with one onFailure and no result list.
        List<SourceDB> sourcesDBs = new ArrayList<>();
        // An empty array skips the loop and reports success with an empty list.
        if (uris != null) {
            for (String uri : uris) {
                if (uri != null) {
                    String sourceID = uri.substring(uri.lastIndexOf('/') + 1, uri.length());
                    File file = new File(DATABASE_PATH + DIR_SOURCES + sourceID);
                    if (file.exists()) {
                        String json = IO.readFromFile(file.getAbsolutePath());
                        sourcesDBs.add(new Gson().fromJson(json, SourceDB.class));
                    } else {
                        // Sources already read for earlier uris are dropped by this return.
                        handler.onFailure(new Throwable("SOURCE NOT FOUND"));
                        return;
                    }
                }
            }
        } else {
            handler.onFailure(new Throwable("SOURCE URI IS NULL"));
            return;
        }
        handler.onSuccessLoadSources(sourcesDBs);
    }
}
