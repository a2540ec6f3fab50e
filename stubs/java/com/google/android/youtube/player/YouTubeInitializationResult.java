/*
 * Stand-in for YouTubeInitializationResult of the YouTube Android Player API
 * (com.google.android.youtube.player), a jar that no package registry reachable by this project
 * serves. Written from this app's callers only, not from the library's source.
 *
 * What it does: why YouTubePlayer.Provider.initialize failed. The stand-in fails only for an
 * empty developer key.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    DEVELOPER_KEY_INVALID
}
