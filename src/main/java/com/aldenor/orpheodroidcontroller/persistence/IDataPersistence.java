package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.TourSet;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Interface pour la persistence des données Orpheo
 */
public interface IDataPersistence {

    /**
     * Permet de savoir si une application est déjà sauvegardée
     *
     * @param applicationID ID à vérifier avec sauvegarde
     * @return boolean true si l'application est sauvegardée
     */
    boolean isApplicationSaved(String applicationID);

    /**
     * Permet de savoir si une tour est déjà sauvegardée
     *
     * @param tourID ID à vérifier avec sauvegarde
     * @return boolean true si la tour est sauvegardée
     */
    boolean isTourSaved(String tourID);

    /**
     * Permet de savoir si une source est déjà sauvegardée.
     *
     * @param uri Uri de la source à vérifier avec sauvegarde
     * @return boolean true si la source est sauvegardée
     */
    boolean isSourceSaved(String uri);

    /**
     * Permet de savoir si toutes les sources d'un asset sont déjà sauvegardées.
     *
     * @param asset Asset à vérifier avec sauvegarde
     * @return boolean true si les sources sont sauvegardées
     */
    boolean areSourcesSaved(Asset asset);

    /**
     * Permet de connaitre l'id de l'application de ce device
     *
     * @return String représentant l'id de l'application
     */
    String getApplicationId();

    /**
     * Permet de savoir la version de la base de donnée locale
     *
     * @return String représentant la version de la base de donnée locale
     */
    String getVersionId();

    /**
     * Permet de récupérer la liste des serveurs associés à ce device
     *
     * @return array of String contenant les uri des serveurs associés à ce device
     */
    String[] getServerURIs();


    /**
     * Returns the last-modified text saved for a tour by saveTourLastModified, as the same opaque
     * string, or null when none was saved. The file store uses the given string as part of a file
     * name, so callers must pass the same identifier used when saving. Passing a tour id on one
     * side and a tour uri on the other finds nothing. Unlike the loaders that take a
     * PersistenceHandler, this answers directly through its return value.
     */
    String getTourLastModified(String tourId);


    /**
     * Permet d'enregistrer les uris des serveurs
     *
     * @param serverURIS tableau contenant les uri des serveurs associés à ce device
     */
    void saveServerURIs(String[] serverURIS);

    /**
     * Permet d'enregistrer l'id de l'application
     *
     * @param applicationID id de l'application
     */
    void saveApplicationID(String applicationID);

    /**
     * Permet enregistrer l'id de version de la base de donnée
     *
     * @param versionId version id de la base de donnée locale
     */
    void saveVersionID(String versionId);


    /**
     * Permet de savoir si le TourSet est déjà sauvegardé
     *
     * @return boolean true si le TourSet est sauvegardé
     */
    boolean isTourSetSaved();


    /**
     * Permet de récupérer l'objet Application
     *
     * @param applicationId Id de l'application à charger
     * @param handler       PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void getApplicationById(String applicationId, PersistenceHandler handler);

    /**
     * Permet de récupérer l'objet TourSet
     *
     * @param handler PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void getTourSet(PersistenceHandler handler);

    /**
     * Permet de récupérer l'objet Tour
     *
     * @param tourId  Id de la tour à charger
     * @param handler PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void getTourById(String tourId, PersistenceHandler handler);

    /**
     * Permet de récupérer l'objet SourceDB
     *
     * @param uri     Uri de la source à charger
     * @param handler PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void getSourceByUri(String uri, PersistenceHandler handler);

    /**
     * Same lookup as getSourceByUri(String, PersistenceHandler), reported to a GetSourceHandler:
     * onNext for what onSuccessLoadSource would receive, onError for what onFailure would.
     *
     * @param uri     uri of the source to load
     * @param handler GetSourceHandler told of the success or the failure
     */
    default void getSourceByUri(String uri, final GetSourceHandler handler) {
        getSourceByUri(uri, new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB sourceDB) {
                handler.onNext(sourceDB);
            }

            @Override
            public void onFailure(Throwable throwable) {
                handler.onError(throwable);
            }
        });
    }


    /**
     * Permet de récupérer des objet SourceDB
     *
     * @param handler PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void getSourcesByUris(PersistenceHandler handler, String... uris);


    /**
     * Records a tour's last-modified text exactly as given, with no parsing or comparison. Any
     * comparison is left to callers. Saving again under the same key targets the same entry. There
     * is no handler, so nothing is reported to the caller on success or on failure. Read the value
     * back with getTourLastModified, using the same key that was passed here.
     */
    void saveTourLastModified(String tourId, String lastModified);


    /**
     * Permet de sauvegarder un objet Application
     *
     * @param application L'application à sauvegarder
     * @param handler     PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void saveApplication(Application application, PersistenceHandler handler);

    /**
     * Permet de sauvegarder un objet TourSet
     *
     * @param tourSet TourSet à sauvegarder
     * @param handler PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void saveTourSet(TourSet tourSet, PersistenceHandler handler);

    /**
     * Permet de sauvegarder un objet Tour
     *
     * @param tour    Tour à sauvegarder
     * @param handler PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void saveTour(Tour tour, PersistenceHandler handler);

    /**
     * Permet de sauvegarder un objet SourceDB
     *
     * @param sourceDB SourceDB à sauvegarder
     * @param handler  PersistenceHandler pour gérer les succès et échecs de l'opération
     */
    void saveSource(SourceDB sourceDB, PersistenceHandler handler);

    /**
     * Receives the result of getSourceByUri(String, GetSourceHandler).
     */
    interface GetSourceHandler {

        /**
         * @param sourceDB the loaded source, which may be null
         */
        void onNext(SourceDB sourceDB);

        /**
         * @param throwable the cause of the failure
         */
        void onError(Throwable throwable);
    }

}
