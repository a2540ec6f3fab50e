package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.media.MediaPlayer

import io.reactivex.disposables.Disposable

/**
 * Set on the player emitter, so disposing the stream releases the MediaPlayer.
 */
class PlayerDisposable(val player: MediaPlayer) : Disposable {

    private var disposed = false

    override fun isDisposed(): Boolean {
        return disposed
    }

    override fun dispose() {
        if (disposed)
            return
        disposed = true
        // release also stops playback, and unlike stop it is valid in any state of the player.
        player.release()
    }
}
