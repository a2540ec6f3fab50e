package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler

import io.reactivex.SingleEmitter

/**
 * The Single succeeds once the download manager reports the asset as downloaded.
 */
class DownloadAssetSubscriberHandler(val emitter: SingleEmitter<DownloadAsset>) : DownloadAssetHandler() {

    override fun onDownloadedAsset(downloadAsset: DownloadAsset) {
        emitter.onSuccess(downloadAsset)
    }
}
