package com.aldenor.orpheodroidui.exception;

import android.media.MediaPlayer;

/**
 * Error reported by a MediaPlayer through its OnErrorListener (what and extra codes).
 */
public class MediaPlayerException extends Exception {

    public MediaPlayerException(MediaPlayer mediaPlayer, int what, int extra) {
        super("MediaPlayer " + mediaPlayer + " error what=" + what + " extra=" + extra);
    }
}
