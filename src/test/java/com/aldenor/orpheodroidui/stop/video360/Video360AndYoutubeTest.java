/*
 * Checks the 360 video stop and the YouTube stop, each opened from the tour menu of a content
 * server that is started once for the whole class. The 360 tests first wait for the video to load.
 * They then read the VrVideoView's first child, a TextView whose text gives the file, the play
 * state and the position, and they drive the seek bar listener and the play button directly. The
 * second 360 test also pauses, resumes and recreates the activity through its controller. The
 * YouTube test reads the player fragment's view as a TextView, then removes the stop's youtube_url
 * property and opens the stop again.
 */
package com.aldenor.orpheodroidui.stop.video360;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.youtube.StopYoutubeActivity;
import com.aldenor.stubs.host.AppHost;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E10: the 360 video stop on the VR widget stand-in, the YouTube stop on the player stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Video360AndYoutubeTest {

    /**
     * A class rule, so it must be static; one server answers all three tests.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void video360StopLoadsItsVideoAndPlaysAndPauses() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopVideo360Activity stop = TourMenuStops.open(menu, "poi-video360");
        View spinner = stop.findViewById(R.id.stop_video_360_progressbar);
        // The label is read only after the progress bar is gone, when the loaded file's name is in
        // it.
        Loopers.waitFor("360 video loaded", () -> spinner.getVisibility() == View.GONE);

        VrVideoView video = stop.findViewById(R.id.video_view);
        TextView label = (TextView) video.getChildAt(0);
        assertTrue(label.getText().toString(), label.getText().toString().contains("video360-1.mp4"));
        // the length the device's media player gives every file
        SeekBar seekBar = stop.findViewById(R.id.mediacontroller_timelineSeekBar);
        // The length label shows that same duration as minutes and seconds.
        assertEquals(AppHost.MEDIA_DURATION_MS, seekBar.getMax());
        assertEquals("00:02", ((TextView) stop.findViewById(R.id.mediacontroller_lengthTextView)).getText().toString());
        // a drag of the seek bar to 1 s moves the video there
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        // Progress 1000 with fromUser true is taken as milliseconds: the video position becomes
        // 1000 and the current time label reads 00:01.
        assertEquals(1000, video.getCurrentPosition());
        assertEquals("00:01", ((TextView) stop.findViewById(R.id.mediacontroller_currentTimeTextView)).getText().toString());

        View play = stop.findViewById(R.id.mediacontroller_playButton);
        // While the video plays, the button shows the pause icon; getCreatedFromResId names the
        // resource the drawable was made from.
        assertEquals(R.drawable.mediacontroller_pause, shadowOf(((android.widget.ImageView) play).getDrawable()).getCreatedFromResId());
        // One click pauses the video and swaps the icon to play.
        play.performClick();
        assertTrue(label.getText().toString().contains("paused"));
        assertEquals(R.drawable.mediacontroller_play, shadowOf(((android.widget.ImageView) play).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void video360PausesWhileTheScreenIsAwayAndKeepsItsPlaceAfterARotation() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        ActivityController<StopVideo360Activity> stop = Robolectric.buildActivity(StopVideo360Activity.class,
                TourMenuStops.startedIntent(menu, "poi-video360")).setup();
        // This waits for the playing state, not the progress bar, because the test checks that
        // state from the start.
        Loopers.waitFor("360 video loaded", () -> label(stop).contains("playing"));
        // The activity's lifecycle pause pauses the video, and its resume starts it again.
        stop.pause();
        assertTrue(label(stop), label(stop).contains("paused"));
        stop.resume();
        assertTrue(label(stop), label(stop).contains("playing"));

        // paused by the visitor at 1 s, then the screen turned: the video loads again there, paused
        SeekBar seekBar = stop.get().findViewById(R.id.mediacontroller_timelineSeekBar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        stop.get().findViewById(R.id.mediacontroller_playButton).performClick();
        // recreate destroys and rebuilds the activity, as a rotation does; the new one must
        // restore both the 1000 ms position and the paused state.
        stop.recreate();
        Loopers.waitFor("360 video loaded again", () -> label(stop).contains("video360-1.mp4"));
        assertTrue(label(stop), label(stop).contains("paused 0:01"));
    }

    /**
     * The label is looked up again through controller.get() on each call, because recreate
     * replaces the activity instance.
     */
    private static String label(ActivityController<StopVideo360Activity> stop) {
        return ((TextView) ((VrVideoView) stop.get().findViewById(R.id.video_view)).getChildAt(0)).getText().toString();
    }

    @Test
    public void youtubeStopLoadsItsVideoId() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopYoutubeActivity stop = TourMenuStops.open(menu, "poi-youtube");
        View player = stop.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment).getView();
        // The main looper runs for 100 ms so the player view has its text before it is read.
        Loopers.runFor(100);
        assertEquals("YouTube video aqz-KE-bpKQ", ((TextView) player).getText().toString());

        // a stop without its youtube_url opens with no video
        StopProps.stop("poi-youtube").getPropertySet().getList().removeIf(property -> property.getName().equals("youtube_url"));
        StopYoutubeActivity noUrl = TourMenuStops.open(menu, "poi-youtube");
        Loopers.runFor(100);
        // Without the id, the player text is only the word YouTube.
        assertEquals("YouTube", ((TextView) noUrl.getSupportFragmentManager().findFragmentById(R.id.youtube_fragment).getView()).getText().toString());
    }
}
