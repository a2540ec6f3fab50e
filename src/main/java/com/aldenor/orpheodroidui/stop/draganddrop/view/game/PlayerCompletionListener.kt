/*
 * Bridges the end of MediaPlayer playback to an Observable, which then ends without emitting any
 * further player item.
 */
package com.aldenor.orpheodroidui.stop.draganddrop.view.game

import android.media.MediaPlayer

import io.reactivex.ObservableEmitter

/**
 * Completes the player stream when playback ends.
 */
class PlayerCompletionListener(val emitter: ObservableEmitter<MediaPlayer>) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer) {
        emitter.onComplete()
    }
}
