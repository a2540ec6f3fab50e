package com.aldenor.orpheodroidcontroller.download.tourml;

import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Default implementation of the callbacks of TourMLApi. Every method is empty, so callers
 * override only the ones they need. The callbacks run on the UI thread.
 */
public class TourMLApiHandler {

    /**
     * Called with the parsed application document.
     *
     * @param application the application
     */
    public void onGetApplication(Application application) {

    }

    /**
     * Called with the parsed tourset document.
     *
     * @param tourSet the tourset
     */
    public void onGetTourSet(TourSet tourSet) {

    }

    /**
     * Called with the parsed tour document.
     *
     * @param tour the tour
     */
    public void onGetTour(Tour tour) {

    }

    /**
     * Called once every tour of a tourset has been downloaded.
     *
     * @param tours the tours
     */
    public void onGetTours(List<Tour> tours) {

    }

    /**
     * Called when a request or its parsing fails.
     *
     * @param throwable the cause of the failure
     */
    public void onFailure(Throwable throwable) {

    }
}
