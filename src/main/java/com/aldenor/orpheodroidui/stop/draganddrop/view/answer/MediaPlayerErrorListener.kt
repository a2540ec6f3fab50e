package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.media.MediaPlayer

import com.aldenor.orpheodroidui.exception.MediaPlayerException

import io.reactivex.ObservableEmitter

/**
 * Passes a player error to the stream as a MediaPlayerException.
 */
class MediaPlayerErrorListener(val emitter: ObservableEmitter<MediaPlayer>) : MediaPlayer.OnErrorListener {

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        emitter.onError(MediaPlayerException(mp, what, extra))
        // Returning true marks the error handled, so the completion listener is not also called.
        return true
    }
}
