package com.aldenor.orpheodroidmodel;

/**
 * Enum which provide states for tour download
 */
public enum TourState {
    /**
     * When you start get Tour from application
     */
    LOADING,
    /**
     * When you can't find tour
     */
    FAILURE,
    /**
     * When you download tour and his contents
     */
    DOWNLOADING,
    /**
     * When you downloaded tour and his contents
     */
    DOWNLOADED,
    /**
     * When there has been a partial change from server since your download
     */
    PARTIAL_UPDATE_NEEDED,
    /**
     * When there has been a big change from server since your download
     */
    UPDATE_NEEDED,
    /**
     * When you download you encounter problems to be fix and you need to download again
     */
    PAUSED,
    /**
     * When locked behind a QR code
     */
    QRCODE_LOCKED
}
