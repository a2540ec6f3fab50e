/*
 * Shows an alarm stop's title and description, then downloads the stop's assets and plays the
 * first source of the audio_media asset once its local file is known. Download and lookup results
 * arrive through callbacks. Playback is posted to the UI thread and skipped once onDestroy has set
 * the destroyed flag. The single MediaPlayer is shared by playAudio, the pause and resume
 * controls, onStop and onDestroy, each checking for null first.
 */
package com.aldenor.orpheodroidui.stop.alarm;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

import java.io.IOException;
import java.util.Arrays;

/**
 * Alarm stop ("Poi ALARM"), opened by a trigger even when the app is in the background: shows the
 * stop title and description and plays the stop's audio_media file once it is available.
 */
public class AlarmActivity extends StopActivity {

    private IDataPersistence dataPersistence;
    private MediaPlayer mMediaPlayer;
    private boolean mDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_alarm);

        TextView title = (TextView) findViewById(R.id.stop_alarm_title);
        title.setText(mStop.getTitle());

        // Same description properties as the audio stop; the first one present is shown.
        String description = TourMLManager.getInstance().getProperty(mStop,
                Arrays.asList("description", "poi_description", "audio_description"));
        TextView descriptionView = (TextView) findViewById(R.id.stop_alarm_description);
        // When none of the three properties exists, the view is hidden instead of being left
        // empty.
        if (description != null) {
            // The property is HTML, and the scrolling method lets a long text scroll inside the
            // view.
            descriptionView.setText(Html.fromHtml(description));
            descriptionView.setMovementMethod(new ScrollingMovementMethod());
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        dataPersistence = new DataFilesPersistence(this);

        // The handler receives a single DownloadAsset per call, so each call filters out anything
        // that is not audio.
        DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                // Skipped: assets with no AssetRef, a usage other than audio_media, or no source
                // to look up.
                if (downloadAsset.getAssetRef() == null
                        || !downloadAsset.getAssetRef().getUsage().equals("audio_media")
                        || downloadAsset.getAsset().getSourceList() == null
                        || downloadAsset.getAsset().getSourceList().isEmpty()) {
                    return;
                }

                // Only the first source of the audio asset is used.
                dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                    @Override
                    public void onSuccessLoadSource(final SourceDB source) {
                        if (source == null) {
                            return;
                        }
                        // Playback is moved onto the UI thread, where the lifecycle methods also
                        // touch the player.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Guards against a lookup that completes after onDestroy, which
                                // would otherwise start a player nobody releases.
                                if (!mDestroyed) {
                                    playAudio(source.getFilePath());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.e("DEBUG", "Alarm audio not found", error);
                    }
                });
            }
        });
    }

    /**
     * Releasing any earlier player first means a second audio asset replaces the first instead of
     * playing over it.
     */
    private void playAudio(String filePath) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(filePath);
            // prepare blocks until the file is ready, and here it runs on the UI thread.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            Log.e("DEBUG", "Could not play alarm audio " + filePath, e);
            // On failure the player is dropped, so pause, resume and onDestroy find null and do
            // nothing.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Like the audio stop, leaving the screen pauses the sound.
        pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Releasing frees the player, and nulling it stops pause and resume from using a released
        // instance.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        // Starts a paused player again; after playback has completed, start plays the file from
        // the beginning.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void finishActivity() {
        this.finish();
    }
}
