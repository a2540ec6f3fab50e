package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Default implementation of the callbacks of an asset download task. Every method is empty, so
 * callers override only the ones they need.
 */
public class DownloadAssetHandler {

    /**
     * Called when the download of the assets starts.
     */
    public void onStartDownload() {

    }

    /**
     * Called when one asset has been downloaded and its sources saved.
     *
     * @param downloadAsset the downloaded asset
     */
    public void onDownloadedAsset(DownloadAsset downloadAsset) {

    }

    /**
     * Called while an asset is downloading, at most once a second, with its progress and bytes.
     *
     * @param downloadAsset the asset being downloaded
     */
    public void onDownloadingAsset(DownloadAsset downloadAsset) {

    }

    /**
     * Called once every required asset of the task has been downloaded.
     */
    public void onDownloadedAllAssets() {

    }

    /**
     * Called with the overall progress of the task.
     *
     * @param progress        percentage of the total size already downloaded
     * @param downloadedBytes bytes downloaded so far
     * @param totalBytes      total bytes to download
     */
    public void onDownloadingAllAssets(int progress, double downloadedBytes, double totalBytes) {

    }

    /**
     * Called when the download task is cancelled.
     *
     * @param taskId id of the cancelled task
     */
    public void onCancelDownloadTask(String taskId) {

    }

    /**
     * Called when the download task fails.
     *
     * @param taskId id of the failed task
     * @param error  the cause of the failure
     */
    public void onFailureDownloadTask(String taskId, Throwable error) {

    }
}
