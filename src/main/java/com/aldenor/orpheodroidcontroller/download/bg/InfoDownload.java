/*
 * Holds one download task's counters: the required byte total and asset count set by the strategy,
 * plus bytes, assets and percent done updated by DownloadManager's global handler, and the
 * caller's handler that events are forwarded to.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

public class InfoDownload {

    private long totalSizeToDownload;

    /**
     * Bytes of fully downloaded assets only, starting at 0; the current asset's partial bytes are
     * added only when progress is computed.
     */
    private long totalDownloadedBytes;

    private int nbRequiredAssetsToDownload;

    /**
     * Completion is reported when this equals nbRequiredAssetsToDownload.
     */
    private int nbAssetsDownloaded;

    /**
     * Percent, truncated to an int.
     */
    private int totalProgress;

    /**
     * Null until DownloadManager sets it after sorting.
     */
    private DownloadAssetHandler downloadAssetHandler;

    public InfoDownload(long totalSizeToDownload, int nbRequiredAssetsToDownload) {
        this.totalSizeToDownload = totalSizeToDownload;
        this.nbRequiredAssetsToDownload = nbRequiredAssetsToDownload;
        this.nbAssetsDownloaded = 0;
        this.totalProgress = 0;
    }


    public long getTotalSizeToDownload() {
        return totalSizeToDownload;
    }

    public void setTotalSizeToDownload(long totalSizeToDownload) {
        this.totalSizeToDownload = totalSizeToDownload;
    }

    public int getNbRequiredAssetsToDownload() {
        return nbRequiredAssetsToDownload;
    }

    public void setNbRequiredAssetsToDownload(int nbRequiredAssetsToDownload) {
        this.nbRequiredAssetsToDownload = nbRequiredAssetsToDownload;
    }

    public int getNbAssetsDownloaded() {
        return nbAssetsDownloaded;
    }

    public void setNbAssetsDownloaded(int nbAssetsDownloaded) {
        this.nbAssetsDownloaded = nbAssetsDownloaded;
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
    }

    public long getTotalDownloadedBytes() {
        return totalDownloadedBytes;
    }

    public void setTotalDownloadedBytes(long totalDownloadedBytes) {
        this.totalDownloadedBytes = totalDownloadedBytes;
    }

    public DownloadAssetHandler getDownloadAssetHandler() {
        return downloadAssetHandler;
    }

    public void setDownloadAssetHandler(DownloadAssetHandler downloadAssetHandler) {
        this.downloadAssetHandler = downloadAssetHandler;
    }
}
