/*
 * Drives the audio stop screen end to end under Robolectric. Each test builds the tour menu
 * against the class-wide content server, sets stop properties through StopProps, then opens the
 * stop and checks its behaviour: playback, the image pager that follows the audio timecodes, the
 * transcript, and the stop opened when the media ends. playFor moves the main looper's clock, and
 * that clock moves the device player. The synchro test runs a one-shot local SNTP server on its
 * own thread, held by a latch, so the test can see the controller hidden and disabled before it
 * lets the answer go.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.html.StopHTMLActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.stubs.host.AppHost;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E2: the audio stop of the sample tour, opened from the tour menu; its player is the device's (AppHost.Device). */
@RunWith(RobolectricTestRunner.class)
public class StopAudioActivityTest {

    /**
     * A class rule, so one content server serves every test here; each test still builds its own
     * tour menu from it.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void playsPausesSeeksWithImagesFollowingTheTimecodesThenOpensTheNextStop() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // Set before the stop opens; the end-of-media intent checked at the end of the test must
        // carry this same id.
        StopProps.put("poi-audio", "audio_open_poi_when_media_finished", "poi-video");
        StopAudioActivity audio = TourMenuStops.open(menu, "poi-audio");

        assertEquals("101 - Audio stop", ((TextView) audio.findViewById(R.id.actionbar_custom_view_title)).getText().toString());
        assertEquals(2, audio.mViewPager.getAdapter().getCount());
        assertEquals("First view", audio.mTextView.getText().toString());
        ImageView playButton = audio.mMediaController.getPlayButton();
        // Playback starts on opening with no click; the first click pauses and swaps the button to
        // the play drawable, the second resumes.
        assertTrue(audio.isPlaying());
        assertEquals(R.drawable.mediacontroller_pause_selector, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        playButton.performClick();
        assertFalse(audio.isPlaying());
        assertEquals(R.drawable.mediacontroller_play_selector, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        playButton.performClick();
        assertTrue(audio.isPlaying());

        // image_timecode 1 (s): the second image once the audio is past 1 s, the caption with it
        playFor(1100);
        // 1100 ms of play is past the 1 s image timecode with 100 ms to spare. waitFor polls
        // because the pager moves only when the screen sees the new position.
        Loopers.waitFor("second image", () -> audio.mViewPager.getCurrentItem() == 1);
        assertTrue(audio.getCurrentPosition() >= 1000);
        assertEquals("Second view", audio.mTextView.getText().toString());
        // the visitor drags the time line back to the start: the first image again
        SeekBar timeline = audio.mMediaController.findViewById(R.id.mediacontroller_timelineSeekBar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would, with
        // progress 0. The following 100 ms of play keeps the position under the 1000 ms timecode,
        // so the pager must go back to item 0.
        shadowOf(timeline).getOnSeekBarChangeListener().onProgressChanged(timeline, 0, true);
        playFor(100);
        assertTrue(audio.getCurrentPosition() < 1000);
        Loopers.waitFor("first image", () -> audio.mViewPager.getCurrentItem() == 0);

        // the transcript (description) opens in the HTML screen
        audio.mMediaController.findViewById(R.id.mediacontroller_descriptionButton).performClick();
        // The HTML screen receives the transcript in its "html" extra.
        Intent transcript = AppFixture.nextStartedActivity();
        assertEquals(StopHTMLActivity.class.getName(), transcript.getComponent().getClassName());
        assertEquals("<p>Listen to the guide.</p>", transcript.getStringExtra("html"));

        // at the end, audio_open_poi_when_media_finished
        playFor(AppHost.MEDIA_DURATION_MS);
        // The position is only about 100 ms in, so running the clock for the whole media duration
        // surely reaches the end.
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-video", next.getStringExtra("stop"));
    }

    @Test
    public void audioThatComesWhileTheVisitorIsAwayPlaysOnReturnAndAnEmptySourceRecordPlaysNothing() throws Exception {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // Dropping the cached audio file makes the stop download it again.
        AppFixture.forget("audio-1.wav");
        Intent intent = TourMenuStops.startedIntent(menu, "poi-audio");
        // The download is held until the returned Runnable runs, so the test can pause the
        // activity first.
        Runnable download = AppFixture.holdBackgroundTasks();
        ActivityController<StopAudioActivity> audio = Robolectric.buildActivity(StopAudioActivity.class, intent).setup();
        audio.pause(); // the visitor leaves while the audio downloads
        download.run();
        audio.resume();
        // Gives the resumed screen 100 ms of looper time to start the player.
        Loopers.runFor(100);
        assertTrue(audio.get().isPlaying());

        // its source record there but empty (as while it is being written): the stop opens with nothing to play
        Files.write(new File(audio.get().getExternalFilesDir(null), "database/sources/audio-1.wav").toPath(), new byte[0]);
        // The zero-length file just written sits where the source record lives. The stop must open
        // without playing and without showing its progress bar.
        StopAudioActivity empty = TourMenuStops.open(menu, "poi-audio");
        assertFalse(empty.isPlaying());
        assertEquals(View.GONE, empty.mMediaController.getProgressBar().getVisibility());
    }

    /** The device's clock (and so its player) runs on by ms. */
    static void playFor(long ms) {
        // idleFor advances the paused main looper's clock and runs every message due in that span,
        // so player callbacks and timecode checks fire as if the time had really passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void synchroAsksTheNtpHostCallsTheStartUrlThenPlays() throws Exception {
        // Try-with-resources closes the socket at the end, which ends the server thread if it is
        // still blocked in receive.
        try (Sntp ntp = new Sntp()) {
            MenuActivity menu = TourMenuStops.tourMenu(SERVER);
            // The stop is pointed at the local server's host:port.
            StopProps.put("poi-audio", "audio_synchro_ntp_server", "127.0.0.1:" + ntp.socket.getLocalPort());
            // The start URL goes to the content server, whose request log is checked after the
            // synchronised play begins.
            StopProps.put("poi-audio", "audio_synchro_url_start_video", SERVER.base() + "test?start=poi-audio");
            StopAudioActivity audio = TourMenuStops.open(menu, "poi-audio");

            // hidden and disabled until the synchronised audio plays
            MediaController controller = audio.mMediaController;
            assertFalse(controller.isShowing());
            assertFalse(controller.getPlayButton().isEnabled());
            // Releases the server thread's reply; until then the stop's time request is pending
            // and the controller stays hidden.
            ntp.answer.countDown();
            Loopers.waitFor("synchronised play", controller::isShowing);
            assertEquals(1, ntp.asked.get());
            assertTrue(SERVER.server().getRequests().contains("GET /test?start=poi-audio"));
            assertTrue(controller.getPlayButton().isEnabled());
            assertEquals(R.drawable.mediacontroller_pause_selector, shadowOf(controller.getPlayButton().getDrawable()).getCreatedFromResId());
            controller.getPlayButton().performClick();
            assertEquals(R.drawable.mediacontroller_play_selector, shadowOf(controller.getPlayButton().getDrawable()).getCreatedFromResId());
        }
    }

    /** An SNTP server (RFC 4330) on this machine that answers once the test lets it. */
    private static class Sntp implements AutoCloseable {
        /**
         * Port 0 on loopback lets the system pick a free port, which the test reads back through
         * getLocalPort.
         */
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        final CountDownLatch answer = new CountDownLatch(1);
        /**
         * Counts requests received; the test expects exactly one.
         */
        final AtomicInteger asked = new AtomicInteger();

        Sntp() throws Exception {
            // The thread serves a single request and exits. Any exception, including the one
            // receive throws when close runs, ends it silently.
            new Thread(() -> {
                try {
                    DatagramPacket request = new DatagramPacket(new byte[48], 48);
                    socket.receive(request);
                    asked.incrementAndGet();
                    // The request is counted before waiting, so the count is 1 whether or not the
                    // test has released the answer yet.
                    answer.await();
                    byte[] reply = new byte[48];
                    reply[0] = 0x1C; // version 3, mode 4 (server)
                    reply[1] = 1; // stratum
                    System.arraycopy(request.getData(), 40, reply, 24, 8); // originate = client's transmit
                    long seconds = System.currentTimeMillis() / 1000 + 2208988800L;
                    for (int i = 0; i < 4; i++) { // receive and transmit times, whole seconds
                        // Shifts of 24, 16, 8 and 0 write the seconds big-endian into bytes 32–35
                        // (receive) and 40–43 (transmit); the fraction bytes stay zero. The cast
                        // to byte keeps the low 8 bits of each shift.
                        reply[32 + i] = reply[40 + i] = (byte) (seconds >>> (24 - 8 * i));
                    }
                    // The reply goes back to the address the request came from.
                    socket.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
                } catch (Exception e) {
                    // closed by the test
                }
            }).start();
        }

        @Override
        public void close() {
            // Closing the socket also unblocks a pending receive on the server thread.
            socket.close();
        }
    }
}
