package com.aldenor.orpheodroidui.stop.player;

import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.stubs.host.AppHost;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callConstructor;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

/** E3: the video stop of the sample tour, opened from the tour menu, on the device's player (AppHost.Device). */
@RunWith(RobolectricTestRunner.class)
public class StopVideoActivityTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void playsFittedToTheScreenWithItsSubtitlesThenOpensTheNextStop() throws Exception {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        String srt = "1\n00:00:00,500 --> 00:00:01,500\nHello <i>there</i>\n";
        StopProps.put("poi-video", "video_srt", srt);
        StopProps.put("poi-video", "video_open_poi_when_media_finished", "poi-audio");
        // the device's player reports the picture size of the file (video-1.mp4: 16 x 16)
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            setField(shadow, "videoWidth", 16);
            setField(shadow, "videoHeight", 16);
        });
        StopVideoActivity video = TourMenuStops.open(menu, "poi-video");
        // the device creates the video surface once the screen shows: the screen then plays
        SurfaceView surface = video.findViewById(R.id.stop_video_surface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Loopers.runFor(100);
        assertTrue(video.isPlaying());
        // a square picture on the portrait screen (320 px wide) takes the whole width
        assertEquals(320, surface.getLayoutParams().width);
        assertEquals(320, surface.getLayoutParams().height);

        // subtitles: the stop's SRT, saved under its id, is the player's selected SubRip text track
        assertEquals(srt, new String(Files.readAllBytes(new File(video.getExternalFilesDir(null), "assets/poi-video.srt").toPath()),
                StandardCharsets.UTF_8));
        MediaPlayer player = video.mMediaPlayer;
        int track = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
        assertEquals(MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP, player.getTrackInfo()[track].getFormat().getString(MediaFormat.KEY_MIME));
        // the player's SubRip renderer times the cues (Robolectric's player has no native side to do it): each cue
        // it reports shows as HTML, and goes when it ends
        MediaPlayer.OnTimedTextListener cues = getField(player, "mOnTimedTextListener");
        cues.onTimedText(player, callConstructor(TimedText.class, from(String.class, "Hello <i>there</i>"), from(Rect.class, null)));
        TextView subtitles = video.findViewById(R.id.stop_video_subtitles);
        assertEquals(View.VISIBLE, subtitles.getVisibility());
        assertEquals("Hello there", subtitles.getText().toString());
        cues.onTimedText(player, null);
        assertEquals(View.INVISIBLE, subtitles.getVisibility());

        // the description pauses the video and opens in the HTML screen
        video.mMediaController.findViewById(R.id.mediacontroller_descriptionButton).performClick();
        assertFalse(video.isPlaying());
        Intent description = AppFixture.nextStartedActivity();
        assertEquals(StopHTMLActivity.class.getName(), description.getComponent().getClassName());
        assertEquals("<p>A short clip.</p>", description.getStringExtra("html"));

        // played on to the end: video_open_poi_when_media_finished
        video.mMediaController.getPlayButton().performClick();
        StopAudioActivityTest.playFor(AppHost.MEDIA_DURATION_MS);
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-audio", next.getStringExtra("stop"));
    }

    @Test
    public void aSurfaceCreatedAgainReleasesThePlayerBefore() {
        StopVideoActivity video = TourMenuStops.open(TourMenuStops.tourMenu(SERVER), "poi-video");
        SurfaceView surface = video.findViewById(R.id.stop_video_surface);
        createSurface(surface);
        MediaPlayer first = video.mMediaPlayer;
        createSurface(surface); // back from the background
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(video.isPlaying());
    }

    private static void createSurface(SurfaceView surface) {
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        Loopers.runFor(100);
    }
}
