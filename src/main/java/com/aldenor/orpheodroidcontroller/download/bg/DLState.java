package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Download state of an asset.
 */
public enum DLState {
    INITIAL,
    WAITING_IN_QUEUE,
    DOWNLOADING,
    PAUSED,
    DOWNLOADED
}
