/*
 * Stand-in for VrVideoEventListener of the Google VR SDK video widget
 * (com.google.vr.sdk.widgets.video), which no package registry reachable by this project serves.
 * Written from this app's callers only, not from the SDK's source.
 *
 * What it does: the events of VrVideoView, each empty here for the app to override. The stand-in
 * view renders no frames, so it calls onLoadSuccess, onLoadError and onClick, never onNewFrame
 * or onCompletion.
 */
package com.google.vr.sdk.widgets.video;

public class VrVideoEventListener {

    /** On the UI thread, when loadVideo has opened the video. */
    public void onLoadSuccess() {
    }

    /** On the UI thread, when loadVideo opened the file but could not read it as a video. */
    public void onLoadError(String errorMessage) {
    }

    /** When the user taps the view. */
    public void onClick() {
    }

    /** After each frame drawn. */
    public void onNewFrame() {
    }

    /** When playback reaches the end. */
    public void onCompletion() {
    }
}
