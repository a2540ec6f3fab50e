package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidmodel.tourml.Asset

import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe

/**
 * Loads the saved source of the asset's first Source. An empty list throws inside create and
 * reaches the subscriber as an error.
 */
class LoadSourceOnSubscribe(val dataPersistence: IDataPersistence,
                            val asset: Asset) : SingleOnSubscribe<SourceDB> {

    override fun subscribe(emitter: SingleEmitter<SourceDB>) {
        dataPersistence.getSourceByUri(asset.sourceList[0].uri,
                object : PersistenceHandler() {
                    override fun onSuccessLoadSource(sourceDB: SourceDB) {
                        emitter.onSuccess(sourceDB)
                    }

                    override fun onFailure(throwable: Throwable) {
                        emitter.onError(throwable)
                    }
                })
    }
}
