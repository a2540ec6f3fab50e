package com.aldenor.orpheodroidcontroller.download;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Default implementation of the callbacks of an IDataDownload. Every method is empty, so callers
 * override only the ones they need.
 */
public class DownloadHandler {

    /**
     * Called once the application has been downloaded and saved.
     *
     * @param application the downloaded application
     */
    public void onDownloadedApplication(Application application) {

    }

    /**
     * Called once the tour has been downloaded and saved.
     *
     * @param tour the downloaded tour
     */
    public void onDownloadedTour(Tour tour) {

    }

    /**
     * Called when the download fails.
     *
     * @param throwable the cause of the failure
     */
    public void onFailure(Throwable throwable) {

    }
}
