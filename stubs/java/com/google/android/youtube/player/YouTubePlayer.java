/*
 * Stand-in for YouTubePlayer of the YouTube Android Player API (com.google.android.youtube.player),
 * a jar that no package registry reachable by this project serves. Written from this app's
 * callers only, not from the library's source.
 *
 * What it does: the player handed to OnInitializedListener.onInitializationSuccess, and the
 * Provider (YouTubePlayerSupportFragment) that hands it out. See YouTubePlayerSupportFragment for
 * what the stand-in player does.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /**
     * Shows the video with this id (the part after "watch?v=" or "youtu.be/").
     */
    void loadVideo(String videoId);

    /**
     * Something that can set up a player: YouTubePlayerSupportFragment.
     */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /**
     * The answer to Provider.initialize, on the UI thread.
     */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
