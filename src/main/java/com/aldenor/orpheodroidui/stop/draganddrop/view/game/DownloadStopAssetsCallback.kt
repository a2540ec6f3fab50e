package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler

import io.reactivex.ObservableEmitter

/**
 * Emits each downloaded asset of the stop, and completes when they are all downloaded, so that
 * toList can emit.
 */
class DownloadStopAssetsCallback(val emitter: ObservableEmitter<DownloadAsset>) : DownloadAssetHandler() {

    override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
        emitter.onNext(downloadAsset)
    }

    override fun onDownloadedAllAssets() {
        emitter.onComplete()
    }

    // A failed task ends the stream with its error. tryOnError drops it if the stream is already
    // disposed.
    override fun onFailureDownloadTask(taskId: String, error: Throwable) {
        emitter.tryOnError(error)
    }
}
