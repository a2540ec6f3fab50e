/*
 * Downloads an application description or a single tour through TourMLApi and hands the result to
 * a DownloadHandler. Before each request the URL is rewritten: the first stored server URI found
 * in it is replaced by the currently checked server's URI, and tour URLs also get the saved
 * versionID if they lack one. Non-null results are saved through IDataPersistence before the
 * handler is told, so the handler can rely on the stored copy; null results and request failures
 * both end in handler.onFailure.
 */
package com.aldenor.orpheodroidcontroller.download.tourml;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.DownloadHandler;
import com.aldenor.orpheodroidcontroller.download.IDataDownload;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

public class TourMLDownload implements IDataDownload {

    private String TAG = "DEBUG";

    @Override
    public void downloadApplication(final Context context, String strUri, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        Log.e(TAG, "sortApplicationAssets");

        //get application description in XML
        TourMLApi tourMLApi = new TourMLApi();

        //replace old server address in strUri with new server address
        if(ServerManager.getInstance().getCheckedServer() != null && strUri != null){
            // Only the first stored server URI that occurs in strUri is swapped, and
            // String.replace swaps every occurrence of it; if none occurs, strUri is left as
            // given.
            for(String s : dataPersistence.getServerURIs()){
                String s1 = strUri.replace(s, ServerManager.getInstance().getCheckedServer().getUri());
                // A changed string is how the loop detects that s was present; comparing against
                // the unmodified strUri avoids needing a separate contains check.
                if(!s1.equals(strUri)){
                    strUri = s1;
                    break;
                }
            }
        }

        tourMLApi.getApplication(strUri, new TourMLApiHandler() {
            @Override
            public void onGetApplication(Application application) {

                Log.e(TAG, "onGetApplication");

                // Persisting before notifying means the handler runs only after the application is
                // stored.
                if(application != null){
                    //save application
                    dataPersistence.saveApplication(application, null);
                    handler.onDownloadedApplication(application);
                }else{
                    handler.onFailure(new Error("Application is null"));
                }

            }

            @Override
            public void onFailure(Throwable e) {
                // Failures from TourMLApi, including a malformed URL or a non-200 response, are
                // forwarded unchanged.
                Log.e(TAG, "onFailureDownload onGetApplication");
                handler.onFailure(e);
            }
        });
    }

    @Override
    public void downloadTour(Context context, String strUri, final IDataPersistence dataPersistence, final DownloadHandler handler) {

        //get tour in XML
        TourMLApi tourMLApi = new TourMLApi();

        //add saved versionID as parameter in url if not present
        if(dataPersistence.getVersionId() != null && strUri != null && !strUri.contains("versionID")){
            // The contains test matches the text "versionID" anywhere in the URL, so any URL
            // already carrying it is left alone; with a saved id of 7, a URL ending in tour.xml
            // becomes tour.xml?versionID=7. This runs before the server rewrite below.
            strUri += "?versionID="+dataPersistence.getVersionId();
        }

        //replace old server address in strUri with new server address
        if(ServerManager.getInstance().getCheckedServer() != null && strUri != null){
            for(String s : dataPersistence.getServerURIs()){
                String s1 = strUri.replace(s, ServerManager.getInstance().getCheckedServer().getUri());
                if(!s1.equals(strUri)){
                    strUri = s1;
                    break;
                }
            }
        }

        tourMLApi.getTour(strUri, new TourMLApiHandler() {
            @Override
            public void onGetTour(Tour tour) {

                // The tour and its last-modified value, keyed by the tour id, are stored before
                // onDownloadedTour is called.
                if(tour != null){
                    //save tour
                    dataPersistence.saveTour(tour, null);

                    //save last update
                    dataPersistence.saveTourLastModified(tour.getId(), tour.getLastModified());

                    handler.onDownloadedTour(tour);
                }else{
                    // As in downloadApplication, a null result is reported as a failure.
                    handler.onFailure(new Error("Tour is null"));
                    Log.e(TAG, "tour is null");
                }
            }

            @Override
            public void onFailure(Throwable e) {
                handler.onFailure(e);
            }
        });
    }
}
