package com.aldenor.orpheodroidui.stop.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the YouTube stream extractor used by StopVideoActivity, written from its callers
 * (constructor, startExtracting and the listener and result types). Turning a video id into a
 * stream address needs YouTube's servers, which cannot be reached here, so startExtracting always
 * reports onFailure, on the main thread as the listener expects.
 */
public class YouTubeExtractor {

    private final String mVideoId;

    public YouTubeExtractor(String videoId) {
        mVideoId = videoId;
    }

    /**
     * Reports the result to the listener on the main thread.
     */
    public void startExtracting(final YouTubeExtractorListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(new Error("YouTube stream of video " + mVideoId + " cannot be extracted: YouTube is not reachable"));
            }
        });
    }

    public interface YouTubeExtractorListener {
        void onSuccess(YouTubeExtractorResult result);

        void onFailure(Error error);
    }

    /**
     * Address of the extracted stream.
     */
    public static class YouTubeExtractorResult {

        private final Uri mVideoUri;

        YouTubeExtractorResult(Uri videoUri) {
            mVideoUri = videoUri;
        }

        public Uri getVideoUri() {
            return mVideoUri;
        }
    }
}
