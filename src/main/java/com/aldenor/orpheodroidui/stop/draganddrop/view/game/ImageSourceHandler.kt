package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence
import com.aldenor.orpheodroidmodel.SourceDB
import com.aldenor.orpheodroidui.stop.draganddrop.Optional

import io.reactivex.SingleEmitter

/**
 * Completes the image Single of GamePresenter.getImageFromAsset with the decoded file of the
 * loaded source.
 */
class ImageSourceHandler(val presenter: GamePresenter,
                         val emitter: SingleEmitter<Optional<Bitmap>>) : IDataPersistence.GetSourceHandler {

    override fun onNext(sourceDB: SourceDB?) {
        if (sourceDB == null) {
            emitter.onSuccess(Optional())
            return
        }

        // decodeFile returns null for an unreadable or non-image file (the question audio, for
        // example), and that null is wrapped as is.
        emitter.onSuccess(Optional(BitmapFactory.decodeFile(sourceDB.filePath)))
    }

    override fun onError(throwable: Throwable?) {
        emitter.onError(throwable!!)
    }
}
