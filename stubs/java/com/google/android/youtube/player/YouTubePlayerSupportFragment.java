/*
 * Stand-in for YouTubePlayerSupportFragment of the YouTube Android Player API
 * (com.google.android.youtube.player), a jar that no package registry reachable by this project
 * serves; the player itself is a Google service that cannot be had here. Written from this app's
 * callers only, not from the library's source.
 *
 * What it does: a support Fragment that shows a plain dark panel instead of the player.
 * initialize answers on the UI thread, after the caller's current step (e.g. after the activity's
 * onCreate): onInitializationSuccess with a player, wasRestored false, for any non-empty key (the
 * key is not checked with any service); onInitializationFailure (DEVELOPER_KEY_INVALID) for an
 * empty one. The player keeps the video id given to loadVideo and shows it on the panel.
 */
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Player player = new Player();
    private TextView panel;
    private boolean destroyed;

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final boolean keyGiven = developerKey != null && developerKey.length() > 0;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (keyGiven) {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, player, false);
                } else {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.DKGRAY);
        panel.setTextColor(Color.WHITE);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(24, 24, 24, 24);
        showVideo();
        return panel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        panel = null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    private void showVideo() {
        if (panel == null) {
            return;
        }
        panel.setText(player.videoId == null ? "YouTube" : "YouTube video " + player.videoId);
    }

    /** The player handed to the listener: it keeps the video id and shows it. */
    private class Player implements YouTubePlayer {
        private String videoId;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            showVideo();
        }
    }
}
