package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Strategy that marks a subset of a tour's assets as required, so they are counted before the
 * rest.
 */
public class ProgressiveDownloadProcess extends DownloadProcess {

    public ProgressiveDownloadProcess(Stack<DownloadAsset> stack) {
        super(stack);
    }

    /********************************************************************************************************
     *																										*
     * 										METHODES 														*
     *																										*
     ********************************************************************************************************/

    /**
     * Tous les assets de l'application sont requis au lancement
     *
     * @param downloadAssets :  sous forme d'ArrayList<DownloadAsset>
     */
    @Override
    public InfoDownload sortApplicationAssets(List<DownloadAsset> downloadAssets) {

        long totalFileSizeToDownload = 0;
        if(downloadAssets.size() > 0){
            for(DownloadAsset download : downloadAssets){
                // REQUIRED is set before updatePriorityQueue, so the format-based priority does
                // not override it.
                download.setPriority(AssetPriority.REQUIRED);
                totalFileSizeToDownload += download.getTotalFileSize();
            }
        }
        InfoDownload info = new InfoDownload(totalFileSizeToDownload, downloadAssets.size());
        updatePriorityQueue(downloadAssets);
        return info;
    }

    /**
     * Tri pour le téléchargement des assets d'un tour propre à la stratégie progressive
     * Priorité 1 : introduction du tour
     * Priorité 2 : media des stops fils de l'introduction
     * Priorité 3 : reste des media du parcours dans un ordre au choix
     *
     * @param downloadAssets :  sous forme d'ArrayList<DownloadAsset>
     * @param tour           : Tour chargé
     */
    @Override
    public InfoDownload sortTourAssets(List<DownloadAsset> downloadAssets, Tour tour) {
        // GET ROOT & STOP INTRODUCTION
        List<String> stopsId = new ArrayList<>();
        String rootId = tour.getTourMetaData().getRootStopRef().getId();

        stopsId.add(rootId);

        // Depth 0 with max 1 collects children and grandchildren. For root→A, A→B, B→C, the ids
        // become root, A, B.
        searchSons(tour, rootId, 0, DEPTH_SEARCH_REQUIRED_ASSET_TOUR, stopsId);
        // -1 means no intro keycode. A tour property read after the theme property overrides it.
        int keycodeIntro = -1;
        if(ThemeManager.getInstance().getProperty("theme_intro_poi")!=null)
            keycodeIntro = ThemeManager.getInstance().getProperty("theme_intro_poi");
        if (tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null && tour.getTourMetaData().getPropertySet().getList() != null)
            for (Property prop : tour.getTourMetaData().getPropertySet().getList()) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value.
                if (prop.getName().toLowerCase().equals("tour_poi_introduction_keycode"))
                    keycodeIntro = Integer.parseInt(prop.getProperty());
            }
        if (keycodeIntro != -1 && tour.getStopList() != null)
            for (Stop s : tour.getStopList()) {
                if (s.getPropertySet() != null && s.getPropertySet().getList() != null)
                    for (Property prop : s.getPropertySet().getList()) {
                        // The break only ends the scan of this stop's properties. Several stops
                        // with the same keycode are all added.
                        if (prop.getName().toLowerCase().equals("keycode") && Integer.parseInt(prop.getProperty()) == keycodeIntro) {
                            stopsId.add(s.getId());
                            break;
                        }
                    }
            }


        // GET ASSETS
        long totalFileSizeToDownload = 0;
        // An asset already marked REQUIRED, from a stop id listed twice or shared by two stops, is
        // counted once.
        int nbAssetsToDl = 0;
        // Parcours de tous les stops
        for(Stop stopM : tour.getStopList()) {
            // Parcours de tous les ids de stops correspondant aux racines et aux stops à mettre en priorité
            for(String id : stopsId) {
                // On récupère les assets du stop et on les marque comme requis
                if (stopM.getId().contentEquals(id) && stopM.getAssetRefList() != null) {
                    for (AssetRef assetRefM : stopM.getAssetRefList()) {
                        // The assets of this download are pushed on the stack only at the end, so
                        // they are looked up in the list. Assets not in it (already saved) are not
                        // counted.
                        DownloadAsset downloadAsset = null;
                        for (DownloadAsset candidate : downloadAssets) {
                            if (candidate.getAsset().getId().equals(assetRefM.getId())) downloadAsset = candidate;
                        }
                        if(downloadAsset != null && downloadAsset.getPriority() != AssetPriority.REQUIRED) {
                            downloadAsset.setPriority(AssetPriority.REQUIRED);
                            totalFileSizeToDownload += downloadAsset.getTotalFileSize();
                            nbAssetsToDl ++;
                        }
                    }
                }
            }
        }

        // Only the counted assets are required. Completion is reported once that many assets are
        // done, even while others are still queued.
        InfoDownload info = new InfoDownload(totalFileSizeToDownload, nbAssetsToDl);
        updatePriorityQueue(downloadAssets);
        return info;

    }

    /**
     * Tri des assets d'un stop, sans priorité particulière
     *
     * @param downloadAssets :  sous forme d'ArrayList<DownloadAsset>
     */
    @Override
    public InfoDownload sortStopAssets(List<DownloadAsset> downloadAssets) {

        long totalFileSizeToDownload = 0L;
        if(downloadAssets.size() > 0){
            for(DownloadAsset download : downloadAssets){
                // DEFAULT lets updatePriorityQueue assign a priority from the format, replacing
                // any earlier priority.
                download.setPriority(AssetPriority.DEFAULT);
                totalFileSizeToDownload += download.getTotalFileSize();
            }
        }
        InfoDownload info = new InfoDownload(totalFileSizeToDownload, downloadAssets.size());
        updatePriorityQueue(downloadAssets);
        return info;
    }

    @Override
    public InfoDownload sortAnAsset(List<DownloadAsset> downloadAssets) {
        long totalFileSizeToDownload = 0;
        if(downloadAssets.size() > 0){
            for(DownloadAsset download : downloadAssets){
                download.setPriority(AssetPriority.DEFAULT);
                totalFileSizeToDownload += download.getTotalFileSize();
            }
        }
        InfoDownload info = new InfoDownload(totalFileSizeToDownload, downloadAssets.size());
        updatePriorityQueue(downloadAssets);
        return info;
    }

    /**
     * Adds every destination of a connection leaving currentStopId, then recurses while depth <
     * depthMax. depthMax bounds the recursion even when connections loop. getConnectionList() must
     * not be null.
     */
    private void searchSons(Tour tour, String currentStopId, int depth, int depthMax, List<String> ids){

        List<String> stopSonsId = new ArrayList<>();

        for(Connection connection : tour.getConnectionList()){
            if(connection.getSrcId().contentEquals(currentStopId)) {
                ids.add(connection.getDestId());
                stopSonsId.add(connection.getDestId());
            }
        }

        if(stopSonsId.size() > 0 && depth < depthMax){
            depth++;
            for(int i = 0; i < stopSonsId.size(); i++)
                searchSons(tour, stopSonsId.get(i), depth, depthMax, ids);
        }
    }

}
