/*
 * Runs background downloads of TourML assets for a whole application, a tour, a stop or a single
 * asset, through one process-wide instance. Each public download method turns its assets into
 * DownloadAsset entries and reports already saved ones at once. The current DownloadProcess
 * strategy then sorts the rest onto the shared stack and counts what is required, and an AsyncTask
 * is started over that stack under a fresh UUID task id. Every task reports to one global handler,
 * which finds the task's InfoDownload by id, updates its byte and asset counts and forwards each
 * event to the caller's handler. The stack, the last started task and the strategy are shared by
 * all calls.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cette classe est le manager des téléchargements
 *
 * @see DownloadProcess
 * @see IDownloadProcess
 */
public class DownloadManager {

    // Définition des variables

    private static volatile DownloadManager instance;    // Instance

    private final String TAG = "DownloadManager"; // String de la classe

    /**
     * Shared with the current DownloadProcess and handed by reference to each DownloadAssetsTask,
     * so sorting and downloading work on the same object; in this class only
     * downloadApplicationAssets clears it.
     */
    private Stack<DownloadAsset> stack; // stack de DownloadsAsset

    /**
     * Last task started; replaced at each start and not reset to null after a cancel.
     */
    DownloadAssetsTask downloadAssetsTask;  // AsyncTask gérant le téléchargement des assets

    /**
     * Sorting strategy; setDownloadProcess can swap it, and each strategy it builds gets this same
     * stack.
     */
    private DownloadProcess downloadProcess;    // Classe abstraite définissant un process de téléchargement

    /**
     * One entry per running task id, added in startDownloadAssetsTask and removed when all
     * required assets are done or the task is cancelled or fails. Iterators over a
     * ConcurrentHashMap do not throw ConcurrentModificationException, so the handler can remove an
     * entry while it loops.
     */
    private ConcurrentHashMap<String, InfoDownload> infoDownloadByTaskId = new ConcurrentHashMap<>();

    /**
     * Single handler given to every task; it routes each event to the InfoDownload and caller
     * handler registered under the event's task id, so events for ids no longer in the map reach
     * nobody.
     */
    private DownloadAssetHandler globalDownloadAssetHandler = new DownloadAssetHandler() {
        @Override
        public void onDownloadedAsset(DownloadAsset downloadedAsset) {
            // Adds the finished asset's bytes and one to the count, whatever the asset's priority;
            // when the count reaches the required number the caller hears onDownloadedAllAssets
            // and the entry is dropped. Example: 3 required, the third asset arrives, the count
            // becomes 3, completion fires.
            for (Map.Entry<String, InfoDownload> entry : infoDownloadByTaskId.entrySet()) {
                if (downloadedAsset.getDownloadTaskId().equals(entry.getKey())) {
                    InfoDownload info = entry.getValue();
                    info.getDownloadAssetHandler().onDownloadedAsset(downloadedAsset);
                    info.setTotalDownloadedBytes(info.getTotalDownloadedBytes() + downloadedAsset.getDownloadedBytes());
                    info.setNbAssetsDownloaded(info.getNbAssetsDownloaded() + 1);
                    if (info.getNbAssetsDownloaded() == info.getNbRequiredAssetsToDownload()) {
                        info.getDownloadAssetHandler().onDownloadedAllAssets();
                        infoDownloadByTaskId.remove(downloadedAsset.getDownloadTaskId());
                    }
                }
            }

        }

        @Override
        public void onDownloadingAsset(DownloadAsset currentAsset) {
            // Progress counts bytes of fully downloaded assets plus the current asset's partial
            // bytes against the required total. Example: 3000 bytes done, 1000 of the current
            // asset and a total of 8000 give 4000 / 8000 * 100 = 50.
            for (Map.Entry<String, InfoDownload> entry : infoDownloadByTaskId.entrySet()) {
                if (currentAsset.getDownloadTaskId().equals(entry.getKey())) {
                    InfoDownload info = entry.getValue();
                    DownloadAssetHandler handler = info.getDownloadAssetHandler();
                    long sizeDownloaded = info.getTotalDownloadedBytes() + currentAsset.getDownloadedBytes();
                    double totalSize = info.getTotalSizeToDownload();
                    // The int cast truncates, so 99.9 is stored as 99.
                    info.setTotalProgress((int) ((double) sizeDownloaded / totalSize * 100.0));

                    handler.onDownloadingAllAssets(info.getTotalProgress(), sizeDownloaded, totalSize);
                }
            }
        }

        @Override
        public void onCancelDownloadTask(String downloadTaskId) {
            // A null id could match no key, so the method returns before scanning.
            if (downloadTaskId == null)
                return;

            for (Map.Entry<String, InfoDownload> entry : infoDownloadByTaskId.entrySet()) {
                if (downloadTaskId.equals(entry.getKey())) {
                    InfoDownload info = entry.getValue();
                    DownloadAssetHandler handler = info.getDownloadAssetHandler();
                    handler.onCancelDownloadTask(downloadTaskId);
                }
            }

            // Removed after forwarding, so the caller is told before the entry goes; removing an
            // absent id does nothing.
            infoDownloadByTaskId.remove(downloadTaskId);
        }

        @Override
        public void onFailureDownloadTask(String downloadTaskId, Throwable error) {
            if (downloadTaskId == null)
                return;

            // Same routing as cancel: only the entry whose key equals the failed id is told, then
            // it is dropped.
            for (Map.Entry<String, InfoDownload> entry : infoDownloadByTaskId.entrySet()) {
                InfoDownload info = entry.getValue();
                DownloadAssetHandler handler = info.getDownloadAssetHandler();
                if (downloadTaskId.equals(entry.getKey())) {

                    handler.onFailureDownloadTask(downloadTaskId, error);
                }
            }

            infoDownloadByTaskId.remove(downloadTaskId);
        }
    };

    /**
     * Constructeur
     */
    private DownloadManager() {
        stack = new Stack<>();
        // CompleteDownloadProcess is the default strategy; it keeps a reference to the stack just
        // created.
        downloadProcess = new CompleteDownloadProcess(stack);
    }

    /**
     * Méthode permettant d'accéder à l'instance (singleton)
     *
     * @return instance
     */
    public static DownloadManager getInstance() {
        // Vérification si l'instance existe
        if (instance == null) {
            // Double-checked locking: the volatile field plus the second null check inside the
            // lock give concurrent first callers a single, fully built instance.
            synchronized (DownloadManager.class) {
                // Création de l'instance
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        // Renvoi de l'instance
        return instance;
    }

    /**
     * Permet de télécharger les assets d'une application
     *
     * @param context : contexte courant
     * @param app     : l'application
     */
    public synchronized void downloadApplicationAssets(Context context,
                                                       Application app,
                                                       IDataPersistence dataPersistence,
                                                       DownloadAssetHandler downloadAssetHandler) {

        // A missing application or asset list counts as nothing to do: the caller gets completion
        // directly, without onStartDownload.
        if (app == null || app.getAssetList() == null) {
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }
        downloadAssetHandler.onStartDownload();

        // Cancels the previous task and empties the stack, so an application download replaces
        // whatever was queued.
        cancelDownloadAssetsTask();
        stack.clear();

        // A fresh id ties every DownloadAsset of this call to its InfoDownload entry.
        String downloadTaskId = UUID.randomUUID().toString();


        // Already saved assets are reported to the caller here and left out of the list, so they
        // add nothing to the required counts.
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, app.getAssetList(), null, downloadTaskId, downloadAssetHandler);
        InfoDownload info = downloadProcess.sortApplicationAssets(downloadAssets);
        // When the strategy counts no required asset the caller is told at once;
        // startDownloadAssetsTask still runs and starts a task if the shared stack is not empty.
        if (info.getNbRequiredAssetsToDownload() == 0)
            downloadAssetHandler.onDownloadedAllAssets();
        // Attached before registration so the global handler can forward from the first event of
        // the task.
        info.setDownloadAssetHandler(downloadAssetHandler);


        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, info);


    }

    /**
     * Permet de télécharger les assets d'un tour
     *
     * @param context : contexte courant
     * @param tour    : le tour
     */
    public synchronized void downloadTourAssets(Context context,
                                                Tour tour,
                                                IDataPersistence dataPersistence,
                                                DownloadAssetHandler downloadAssetHandler) {
        if (tour == null || tour.getAssetList() == null) {
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }
        // Unlike the application case, the running task is not cancelled and the stack not
        // cleared, so this tour's assets are sorted on top of whatever is still queued.
        downloadAssetHandler.onStartDownload();

        String downloadTaskId = UUID.randomUUID().toString();


        // Tour-level asset refs let each DownloadAsset carry the ref whose id and usage match;
        // getTourMetaData must be non-null here.
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, tour.getAssetList(), tour.getTourMetaData().getAssetRefList(), downloadTaskId, downloadAssetHandler);
        // The tour is passed so the strategy can mark the assets of chosen stops as required; in
        // ProgressiveDownloadProcess only those are counted.
        InfoDownload info = downloadProcess.sortTourAssets(downloadAssets, tour);
        if (info.getNbRequiredAssetsToDownload() == 0)
            downloadAssetHandler.onDownloadedAllAssets();
        info.setDownloadAssetHandler(downloadAssetHandler);


        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, info);
    }

    /**
     * Permet de télécharger les assets d'un stop
     *
     * @param context : contexte courant
     * @param tour    : le tour
     * @param stop    : le stop
     */
    public synchronized void downloadStopAssets(Context context,
                                                Tour tour,
                                                Stop stop,
                                                IDataPersistence dataPersistence,
                                                DownloadAssetHandler downloadAssetHandler) {

        Log.d(TAG, "downloadStopAssets");
        // Only a null stop is checked before the call to TourMLManager.
        if (stop == null) {
            downloadAssetHandler.onDownloadedAllAssets();
            return;
        }
        downloadAssetHandler.onStartDownload();
        // Cancels the running task but keeps the stack, so the stop's assets are added on top of
        // entries still queued.
        cancelDownloadAssetsTask();
        // Tache afin de télécharger les assets du stop
        String downloadTaskId = UUID.randomUUID().toString();


        // Assets come from TourMLManager for this tour and stop; the stop's own refs are then used
        // for matching.
        List<Asset> assets = TourMLManager.getInstance().getAssets(tour, stop);
        Log.d(TAG, "nb assets : " + assets.size());
        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, assets, stop.getAssetRefList(), downloadTaskId, downloadAssetHandler);
        Log.d(TAG, "nb assets to dl : " + downloadAssets.size());

        InfoDownload info = downloadProcess.sortStopAssets(downloadAssets);
        if (info.getNbRequiredAssetsToDownload() == 0)
            downloadAssetHandler.onDownloadedAllAssets();
        info.setDownloadAssetHandler(downloadAssetHandler);


        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, info);
    }

    /**
     * Permet de télécharger un asset
     *
     * @param context : contexte courant
     * @param asset   : l'asset à télécharger
     */
    public synchronized void downloadAsset(Context context,
                                           Asset asset,
                                           IDataPersistence dataPersistence,
                                           DownloadAssetHandler downloadAssetHandler) {

        // A null asset returns without any callback, whereas the other entry points report
        // completion.
        if (asset == null)
            return;
        downloadAssetHandler.onStartDownload();

        cancelDownloadAssetsTask();
        // Wrapped in a one-element list so the shared list-building and sorting path applies.
        List<Asset> assets = new ArrayList<>();
        assets.add(asset);
        String downloadTaskId = UUID.randomUUID().toString();


        List<DownloadAsset> downloadAssets = createDefaultDownloadAssetsList(dataPersistence, assets, null, downloadTaskId, downloadAssetHandler);
        InfoDownload info = downloadProcess.sortAnAsset(downloadAssets);
        if (info.getNbRequiredAssetsToDownload() == 0)
            downloadAssetHandler.onDownloadedAllAssets();
        info.setDownloadAssetHandler(downloadAssetHandler);


        startDownloadAssetsTask(context, dataPersistence, downloadTaskId, info);
    }


    /**
     * Permet de lancer une nouvelle tache de téléchargement
     *
     * @param context         : contexte courant
     * @param dataPersistence : IDataPersistence qui permet de gérer la sauvegarde en persistance du fichier téléchargé
     * @param downloadTaskId  : id de la tache de téléchargement
     * @param info            : informations sur le téléchargement de la tache
     */
    private void startDownloadAssetsTask(Context context,
                                         IDataPersistence dataPersistence,
                                         String downloadTaskId,
                                         InfoDownload info) {
        // A task starts only when the stack holds something; the info is registered first so the
        // task's events find it. A new AsyncTask is built each time, since an AsyncTask instance
        // can run only once. From Honeycomb on, execute() runs tasks serially; the thread pool
        // executor lets this one run alongside other AsyncTasks.
        if (stack.size() > 0) {
            infoDownloadByTaskId.put(downloadTaskId, info);
            downloadAssetsTask = new DownloadAssetsTask(context,
                    getPathDownloadAssets(context),
                    getPathDownloadZips(context),
                    stack,
                    dataPersistence,
                    globalDownloadAssetHandler,
                    downloadTaskId);
            // On vérifie la version de l'os
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                downloadAssetsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                downloadAssetsTask.execute();
        } else {
            // Nothing to download: no task starts and no info stays registered for this id.
            infoDownloadByTaskId.remove(downloadTaskId);
        }
    }

    /**
     * Permet d'annuler le téléchargement de l'AsyncTask en cours d'execution
     */
    public void cancelDownloadAssetsTask() {
        // Acts only on the last started task.
        if (downloadAssetsTask != null)
            downloadAssetsTask.cancelDownload();
    }


    /**
     * Permet de savoir quel asset est entrain d'etre téléchargé (celui de stack.peek)
     *
     * @return le DownloadAsset au sommet de la stack
     */
    public DownloadAsset getCurrentAssetDownloading() {
        // Reads the top of the task's stack reference, the same object as this stack; peek returns
        // the element added last.
        if (stack != null && stack.size() > 0)
            return downloadAssetsTask.getStack().peek();
        else
            return null;
    }

    /**
     * Permet d'avoir le downloadAssetsTask en cours
     * @return DownloadAssetsTask en cours d'execution
     */
    public DownloadAssetsTask getDownloadAssetsTask() {
        return downloadAssetsTask;
    }

    /**
     * Permet d'avoir le chemin où sauvegarder les assets téléchargés
     *
     * @return chemin de téléchargement des assets
     */
    public String getPathDownloadAssets(Context context) {
        // Assets go to an assets folder under the app-specific external files directory; the
        // trailing slash lets file names be appended directly.
        return context.getExternalFilesDir(null).getPath() + "/assets/";
    }


    /**
     * @return chemin de téléchargement des zips d'assets
     */
    public String getPathDownloadZips(Context context) {
        // Same base directory, with a zips folder.
        return context.getExternalFilesDir(null).getPath() + "/zips/";
    }

    /**
     * Picks a strategy by name: Complete, Preloaded and any unknown name give
     * CompleteDownloadProcess. Each new strategy gets the same stack and affects later calls only;
     * a null name makes the string switch throw NullPointerException.
     */
    public void setDownloadProcess(String strategie) {
        switch (strategie) {
            case "Complete":
                downloadProcess = new CompleteDownloadProcess(stack);
                break;
            case "Specific":
                downloadProcess = new SpecificRequiredAssetsDownloadProcess(stack);
                break;
            case "Progressive":
                downloadProcess = new ProgressiveDownloadProcess(stack);
                break;
            case "Preloaded":
                downloadProcess = new CompleteDownloadProcess(stack);
                break;
            default:
                downloadProcess = new CompleteDownloadProcess(stack);
                break;
        }
    }

    /**
     * Permet d'avoir une liste de DownloadAsset
     *
     * @param assetList    : liste des assets
     * @param assetRefList : list des assetRef (peut-etre null)
     * @return une liste de DownloadAsset
     */
    private List<DownloadAsset> createDefaultDownloadAssetsList(IDataPersistence dataPersistence, List<Asset> assetList, List<AssetRef> assetRefList, String downloadTaskId, DownloadAssetHandler downloadAssetHandler) {
        // Saved assets are marked DOWNLOADED with full size and reported to the caller at once;
        // the rest are returned as WAITING_IN_QUEUE in input order. Example: three assets with one
        // saved give one onDownloadedAsset call and a list of two.
        List<DownloadAsset> downloadAssets = new ArrayList<>();
        if (assetList != null && assetList.size() > 0) {
            for (Asset assetM : assetList) {
                Log.d(TAG, "Asset " + assetM.getId());
                AssetRef assetRef = null;
                // A ref matches on equal id and on the asset type equal to the ref's usage; with
                // several matches the last one wins, and with a null ref list the ref stays null.
                if (assetRefList != null) {
                    for (AssetRef assetRefM : assetRefList) {
                        if (assetM.getId().equals(assetRefM.getId()) && assetM.getType().equals(assetRefM.getUsage())) {
                            assetRef = assetRefM;
                        }
                    }
                }

                DownloadAsset downloadAsset = new DownloadAsset(assetM, assetRef, downloadTaskId);

                // The persistence layer decides whether the asset's sources are already on disk.
                if (dataPersistence.areSourcesSaved(assetM)) {
                    Log.d(TAG, "Source is already saved");

                    downloadAsset.setDlState(DLState.DOWNLOADED);
                    downloadAsset.setProgress(100);
                    downloadAsset.setDownloadedBytes(downloadAsset.getTotalFileSize());
                    downloadAssetHandler.onDownloadedAsset(downloadAsset);

                } else {
                    Log.d(TAG, "Source not saved");

                    downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
                    downloadAssets.add(downloadAsset);
                }
            }
        }

        return downloadAssets;
    }
}
