package com.aldenor.orpheodroidui.stop.draganddrop.view.answer

import android.media.MediaPlayer

import io.reactivex.ObservableEmitter

/**
 * Completes the player stream when playback ends.
 */
class MediaPlayerCompletionListener(val emitter: ObservableEmitter<MediaPlayer>) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer) {
        emitter.onComplete()
    }
}
