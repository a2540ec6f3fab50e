package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Download priority of an asset. Only the ordinal matters: assets with a higher ordinal are
 * downloaded first, so REQUIRED must stay last.
 */
public enum AssetPriority {
    DEFAULT,
    IMAGE,
    APPLICATION,
    VIDEO,
    AUDIO,
    REQUIRED
}
