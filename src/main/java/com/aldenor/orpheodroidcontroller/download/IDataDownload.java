package com.aldenor.orpheodroidcontroller.download;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;

/**
 * Downloads Orpheo data (application description and tours), saves it through an
 * IDataPersistence and reports the result to a DownloadHandler.
 */
public interface IDataDownload {

    /**
     * Downloads and saves the application found at the given uri.
     *
     * @param context         the context
     * @param uri             uri of the application description
     * @param dataPersistence persistence the application is saved to
     * @param handler         DownloadHandler told of the success or the failure
     */
    void downloadApplication(Context context, String uri, IDataPersistence dataPersistence, DownloadHandler handler);

    /**
     * Downloads and saves the tour found at the given uri.
     *
     * @param context         the context
     * @param uri             uri of the tour
     * @param dataPersistence persistence the tour is saved to
     * @param handler         DownloadHandler told of the success or the failure
     */
    void downloadTour(Context context, String uri, IDataPersistence dataPersistence, DownloadHandler handler);
}
