/*
 * Serves an edited copy of the sample tour with a keypad stop and a Unity stop added, then opens
 * stops from the tour menu through TourMenuStops. Each test builds its own menu from the same
 * class-level server. It then checks a screen's texts, sound, images on click, the activity it
 * starts or its reaction to a broadcast. The keypad test types digits, presses OK and reads the
 * next started activity. The Unity test sends the stop finish broadcast and checks that the screen
 * is finishing.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.EditedTourServer;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.alarm.AlarmActivity;
import com.aldenor.orpheodroidui.stop.ar.StopARActivity;
import com.aldenor.orpheodroidui.stop.flip.StopFlipImagesActivity;
import com.aldenor.orpheodroidui.stop.keyboard.StopKeyboardActivity;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.unity.StopUnityActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.aldenor.orpheodroidui.menu.EditedTourServer.property;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * E13 alarm, AR and flip-images stops; E8 the keypad stop and E10 the Unity stop's shell, which the sample tour
 * has none of (added to a copy: a "Poi KEYBOARD" stop and a "poi custom" stop of uuid 123456789).
 */
@RunWith(RobolectricTestRunner.class)
public class OtherStopsTest {

    /**
     * The Unity stop has no asset; its one property, custom_poi_uuid 123456789, is what makes the
     * factory pick the Unity screen for a poi custom view.
     */
    @ClassRule
    public static final EditedTourServer SERVER = new EditedTourServer("",
            "<tourml:Stop tourml:id=\"poi-keypad\" tourml:view=\"Poi KEYBOARD\"><tourml:Title>Keypad stop</tourml:Title></tourml:Stop>"
                    + "<tourml:Stop tourml:id=\"poi-unity\" tourml:view=\"poi custom\"><tourml:Title>Unity stop</tourml:Title>"
                    + "<tourml:PropertySet>" + property("custom_poi_uuid", "123456789") + "</tourml:PropertySet></tourml:Stop>");

    @Test
    public void alarmArAndFlipStopsShowTheirStop() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);

        AlarmActivity alarm = TourMenuStops.open(menu, "poi-alarm");
        assertEquals("Alarm", ((TextView) alarm.findViewById(R.id.stop_alarm_title)).getText().toString());
        assertEquals("The museum closes in 15 minutes.",
                ((TextView) alarm.findViewById(R.id.stop_alarm_description)).getText().toString().trim());
        // mMediaPlayer is private and read by reflection, so renaming that field breaks this
        // check.
        MediaPlayer sound = ReflectionHelpers.getField(alarm, "mMediaPlayer");
        assertTrue("the alarm sounds", sound.isPlaying());

        StopARActivity ar = TourMenuStops.open(menu, "poi-ar");
        assertEquals("Point the camera at the statue.", ((TextView) ar.findViewById(R.id.stop_ar_description)).getText().toString().trim());
        // In the test environment the AR screen shows the ui_ar_not_available text in its message
        // view.
        assertEquals(ar.getString(R.string.ui_ar_not_available), ((TextView) ar.findViewById(R.id.stop_ar_message)).getText().toString());

        StopFlipImagesActivity flip = TourMenuStops.open(menu, "poi-flip");
        ImageView image = flip.findViewById(R.id.stop_flip_images_image);
        TextView caption = flip.findViewById(R.id.stop_flip_images_caption);
        assertEquals("Front", caption.getText().toString());
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        // The bitmap is kept so the click below can be shown to change the image and not only the
        // caption.
        Object front = ((BitmapDrawable) image.getDrawable()).getBitmap();
        image.performClick();
        assertEquals("Back", caption.getText().toString());
        assertNotEquals(front, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // There are two images, so the second click wraps back to the first: Front, then Back,
        // then Front.
        image.performClick();
        assertEquals("after the last, the first", "Front", caption.getText().toString());
    }

    @Test
    public void keypadStopOpensTheStopOfTheTypedKeycode() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopKeyboardActivity keypad = TourMenuStops.open(menu, "poi-keypad");
        View keys = keypad.findViewById(R.id.stop_poi_keyboard_frame_layout);
        // Keys 1, 0 and 1 pressed in that order must build the text "101", each press adding one
        // digit.
        keys.findViewById(R.id.stop_keyboard_layout_keycode_1).performClick();
        keys.findViewById(R.id.stop_keyboard_layout_keycode_0).performClick();
        keys.findViewById(R.id.stop_keyboard_layout_keycode_1).performClick();
        assertEquals("101", ((TextView) keys.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());
        // OK opens the stop with keycode 101, which is poi-audio in the sample tour, on its audio
        // screen with its id in the "stop" extra.
        keys.findViewById(R.id.stop_keyboard_layout_keycode_ok).performClick();

        Intent next = AppFixture.nextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("poi-audio", next.getStringExtra("stop"));
    }

    @Test
    public void keypadStopShowsOneKeypadAfterARotation() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // After the activity is recreated the keypad frame must hold one child; a keypad added
        // again on recreation would make it 2.
        assertEquals(1, TourMenuStops.frameChildrenAfterARotation(menu, StopKeyboardActivity.class, "poi-keypad",
                R.id.stop_poi_keyboard_frame_layout));
    }

    @Test
    public void unityStopShellOpensAndClosesOnTheStopFinishBroadcast() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopUnityActivity unity = TourMenuStops.open(menu, "poi-unity");
        // The screen gets the stop's title as its poi_name extra.
        assertEquals("Unity stop", unity.getIntent().getStringExtra("poi_name"));
        assertFalse(unity.isFinishing());

        // The screen must finish on this broadcast alone, with no user action.
        TourMenuStops.sendStopFinish();
        assertTrue(unity.isFinishing());
    }
}
