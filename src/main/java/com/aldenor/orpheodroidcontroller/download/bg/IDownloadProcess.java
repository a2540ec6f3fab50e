package com.aldenor.orpheodroidcontroller.download.bg;

import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.List;

/**
 * Stratégie de tri des assets à télécharger selon le contexte (application, tour, stop ou asset seul).
 */

public interface IDownloadProcess {

    /**
     * The required count of the returned InfoDownload decides when the manager reports all assets
     * downloaded.
     */
    public InfoDownload sortApplicationAssets(List<DownloadAsset> downloadAssets);

    public InfoDownload sortTourAssets(List<DownloadAsset> downloadAssets, Tour tour);

    public InfoDownload sortStopAssets(List<DownloadAsset> downloadAssets);

    public InfoDownload sortAnAsset(List<DownloadAsset> downloadAssets);

}
