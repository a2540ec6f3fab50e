/*
 * Stand-in for VrVideoView of the Google VR SDK video widget (com.google.vr.sdk.widgets.video),
 * a 360-degree video renderer that no package registry reachable by this project serves. Written
 * from this app's callers only, not from the SDK's source.
 *
 * What it does: a plain view that renders no video. It shows a line of text (the file name and
 * the play state) and reports to its VrVideoEventListener:
 * - loadVideo checks that the file (a path, file: or content: Uri) can be opened, and throws
 *   IOException when it cannot (or when the device's MediaPlayer can't prepare it). Otherwise it
 *   reads the duration from that player, as the device plays the file, and then reports
 *   onLoadSuccess on the UI thread, in the playing state at position 0; when the player refuses the
 *   file it reports onLoadError instead.
 * - playVideo, pauseVideo, seekTo, getDuration, getCurrentPosition and setVolume are plain state:
 *   the position moves only with seekTo (no clock, so no onNewFrame or onCompletion).
 * - A tap on the view reports onClick.
 * - pauseRendering and resumeRendering are kept as a flag; after shutdown nothing is reported.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class VrVideoView extends FrameLayout {

    /**
     * How the video is laid out: inputFormat (FORMAT_DEFAULT for an ordinary file) and inputType
     * (one picture, or left and right eye stacked over/under).
     */
    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView label;

    private volatile VrVideoEventListener eventListener;
    private volatile boolean shutDown;
    private String videoName;
    private long duration;
    private long currentPosition;
    private boolean playing;
    private float volume = 1f;
    private boolean renderingPaused;

    public VrVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VrVideoEventListener listener = eventListener;
                if (listener != null && !shutDown) {
                    listener.onClick();
                }
            }
        });
        updateLabel();
    }

    public void setEventListener(VrVideoEventListener listener) {
        eventListener = listener;
    }

    /**
     * May run on any thread; the listener hears back on the UI thread.
     *
     * @throws IOException when the video cannot be opened
     */
    public void loadVideo(Uri uri, Options options) throws IOException {
        String scheme = uri.getScheme();
        final MediaPlayer player = new MediaPlayer();
        String error = null;
        long length = 0;
        try {
            if (scheme == null || "file".equals(scheme)) {
                File file = new File(uri.getPath());
                if (!file.isFile() || !file.canRead()) {
                    throw new IOException("Cannot open " + uri);
                }
                player.setDataSource(file.getAbsolutePath());
            } else if ("content".equals(scheme)) {
                InputStream in = getContext().getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("Cannot open " + uri);
                }
                in.close();
                player.setDataSource(getContext(), uri);
            } else {
                throw new IOException("Cannot open " + uri + ": only files are played");
            }
            player.prepare();
            length = Math.max(0, player.getDuration());
        } catch (RuntimeException e) {
            error = "Not a readable video: " + uri + " (" + e.getMessage() + ")";
        } finally {
            player.release();
        }

        final String loadError = error;
        final long loadedDuration = length;
        final String name = uri.getLastPathSegment();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VrVideoEventListener listener = eventListener;
                if (loadError != null) {
                    if (listener != null) {
                        listener.onLoadError(loadError);
                    }
                    return;
                }
                videoName = name;
                duration = loadedDuration;
                currentPosition = 0;
                playing = true;
                updateLabel();
                if (listener != null) {
                    listener.onLoadSuccess();
                }
            }
        });
    }

    public void playVideo() {
        playing = true;
        updateLabel();
    }

    public void pauseVideo() {
        playing = false;
        updateLabel();
    }

    /**
     * Moves the position, kept between 0 and the duration (when it is known).
     */
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        currentPosition = duration > 0 ? Math.min(position, duration) : position;
        updateLabel();
    }

    /** In milliseconds; 0 until a video is loaded, or when its metadata gave none. */
    public long getDuration() {
        return duration;
    }

    /** In milliseconds. */
    public long getCurrentPosition() {
        return currentPosition;
    }

    /** From 0 (silent) to 1 (full). */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void pauseRendering() {
        renderingPaused = true;
    }

    public void resumeRendering() {
        renderingPaused = false;
    }

    /**
     * Stops the view for good: playback stops and no event is reported any more.
     */
    public void shutdown() {
        shutDown = true;
        playing = false;
        eventListener = null;
    }

    private void runOnUiThread(final Runnable event) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                if (!shutDown) {
                    event.run();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            mainHandler.post(guarded);
        }
    }

    private void updateLabel() {
        if (videoName == null) {
            label.setText("360\u00b0 video");
            return;
        }
        label.setText(String.format(Locale.US, "360\u00b0 video (not rendered): %s\n%s %d:%02d / %d:%02d",
                videoName, playing ? "playing" : "paused",
                currentPosition / 60000, currentPosition / 1000 % 60, duration / 60000, duration / 1000 % 60));
    }
}
