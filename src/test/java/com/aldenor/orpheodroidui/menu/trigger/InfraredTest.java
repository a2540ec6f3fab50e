/*
 * Tests the infrared receiver path by appending text commands to a temporary file named by the
 * infrared.device system property, then checking the stops the app opens, synchronises or
 * finishes. One test runs three commands in turn. trigger opens poi-video, synchro opens poi-audio
 * at a timecode, and stop finishes an audio stop that has been launched. The file and the property
 * are set before the app starts.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.app.Activity;
import android.content.Intent;

import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.player.StopVideoActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import static com.aldenor.testing.AppFixture.openMenu;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.startedStop;
import static com.aldenor.orpheodroidui.menu.trigger.MenuFixture.startedStopId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * D5: the infrared receiver (libinfrared; here its stand-in, stubs/infrared, reading codes from the file named by
 * the system property infrared.device). Sample tour: keycode_ir 101 on poi-audio, 102 on poi-video.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InfraredTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule()
            .put(R.bool.neo_infrared, true).put(R.bool.trigger_display_popup, false).put(R.bool.gps, false);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created per test in the temporary folder, which removes it after the test.
     */
    private File device;

    /**
     * Appends one newline-terminated ASCII line, so each call adds exactly one command after those
     * already written.
     */
    private void receive(String code) throws Exception {
        Files.write(device.toPath(), (code + "\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
    }

    @Test
    public void codesOpenSynchroniseAndFinishStops() throws Exception {
        device = folder.newFile("infrared");
        // Set before the app starts, naming the file the receiver reads.
        System.setProperty("infrared.device", device.getPath());
        AppFixture.start(SERVER, "en");
        ActivityController<MenuActivity> menu = openMenu(AppFixture.openTour(SERVER, "demo-en"));
        try {
            // 102 is poi-video's keycode_ir.
            receive("trigger 102");
            assertEquals("poi-video", startedStopId(StopVideoActivity.class));
            // the receiver's thread records the stop as playing just after starting it; the return to the menu comes later
            Loopers.waitFor("the video stop recorded", 10000, () -> OrpheoApplication.mStopIdsAlreadyPlayed.contains("poi-video"));
            // Returns to the menu, as after leaving the stop, before the next command is sent.
            menu.pause().resume();

            // The arguments are keycode 101 and timecode 5000; the timecode comes back as the
            // intent's timecode extra, along with a non-zero timestamp.
            receive("synchro 101 5000");
            Intent audio = startedStop(StopAudioActivity.class);
            assertEquals("poi-audio", audio.getStringExtra("stop"));
            assertEquals(5000, audio.getIntExtra("timecode", 0));
            assertNotEquals(0, audio.getLongExtra("timestamp", 0));

            // The audio stop is launched from that intent, so that a playing stop exists for the
            // stop command.
            Activity playing = AppFixture.launch(StopAudioActivity.class, audio);
            receive("stop 101");
            Loopers.waitFor("the audio stop finished", 10000, playing::isFinishing);
        } finally {
            // Destroyed even when an assertion fails.
            menu.destroy();
        }
    }
}
