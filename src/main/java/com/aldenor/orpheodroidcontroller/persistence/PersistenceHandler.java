package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.List;

/**
 * Implémentation par défaut de PersistenceHandler.
 * <p/>
 * Permet de faire appel uniquement aux méthodes requises.
 */
public class PersistenceHandler {

    /**
     * Callback en cas de succès de chargement d'une Application.
     *
     * @param application L'application chargée.
     */
    public void onSuccessLoadApplication(Application application) {

    }

    /**
     * Callback en cas de succès de chargement d'un TourSet.
     *
     * @param tourSet Le TourSet chargé.
     */
    public void onSuccessLoadTourSet(TourSet tourSet) {

    }

    /**
     * Callback en cas de succès de chargement d'une Tour.
     *
     * @param tour La Tour chargée.
     */
    public void onSuccessLoadTour(Tour tour) {

    }

    /**
     * Callback en cas de succès de chargement de Tours.
     *
     * @param tours Les Tours chargées.
     */
    public void onSuccessLoadTours(List<Tour> tours) {

    }

    /**
     * Callback en cas de succès de chargement d'une Source.
     *
     * @param sourceDB La Source chargée.
     */
    public void onSuccessLoadSource(SourceDB sourceDB) {

    }

    /**
     * Callback en cas de succès de chargement de Sources.
     *
     * @param sourceDB Les Sources chargées.
     */
    public void onSuccessLoadSources(List<SourceDB> sourceDB) {

    }

    /**
     * Callback en cas de succès d'enregistrement d'une Tour.
     *
     * @param tour La Tour enregistrée.
     */
    public void onSuccessSaveTour(Tour tour) {

    }

    /**
     * Callback en cas d'échec de l'opération de persistance.
     *
     * @param throwable Throwable de l'exception
     */
    public void onFailure(Throwable throwable) {

    }
}
