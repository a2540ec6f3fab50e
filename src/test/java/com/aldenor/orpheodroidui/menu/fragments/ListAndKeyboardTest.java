/*
 * Drives the sample tour's stop list tab (0) and keypad tab (1) through their views, the way a
 * visitor taps them. Each test builds the menu from the unmodified sample data and reads the stop
 * each tap opens from the next started intent's "stop" extra. The second test changes stop
 * properties after the menu is built, so it has the list fill itself again before reading the
 * rows.
 */
package com.aldenor.orpheodroidui.menu.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.TourMenu;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** C2, C3: the stop list tab and the keypad tab of the sample tour's menu. */
@RunWith(RobolectricTestRunner.class)
public class ListAndKeyboardTest {

    /**
     * Serves the sample data with no edits. One server is shared by every test of the class.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void listTabListsTheStopsAndATapOpensTheStop() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        ListView list = menu.findViewById(R.id.list_listview);

        // The adapter holds the sample tour's 22 stops. getChildAt(0) below is the first row laid
        // out on screen, and it shows the keycode and the title joined by " - ".
        assertEquals(22, list.getAdapter().getCount());
        assertEquals("101 - Audio stop", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_text)).getText().toString());
        // The first row's stop, poi-audio, opens in the audio player.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = AppFixture.nextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("poi-audio", started.getStringExtra("stop"));
    }

    /** Sorted by keycode, a stop whose keycode has letters counts as one without; a group stop's row shows the
     *  text of its description alone. */
    @Test
    public void listSortsALetterKeycodeFirstAndAGroupRowShowsItsDescriptionText() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        // These changes are made after the menu is built, so fillList is called again to make the
        // list read them.
        StopProps.put("list", "list_sort_by_keycode", "true");
        StopProps.put("poi-card", "keycode", "A4");
        StopProps.put("poi-audio", "poi_description", "Two <b>rooms</b>.");
        StopProps.stop("poi-audio").setView("Group");
        // Sorted by keycode, "A4" counts as 4, which is lower than poi-audio's 101. So poi-card
        // comes first, and poi-audio, now a Group, comes second.
        TourMenu.<StopListFragment>showTab(menu, 0).fillList();

        ListView list = menu.findViewById(R.id.list_listview);
        assertEquals("poi-card", ((Stop) list.getAdapter().getItem(0)).getId());
        assertEquals("poi-audio", ((Stop) list.getAdapter().getItem(1)).getId());
        // Builds row 1 fresh rather than reading a laid-out child. This proves the Group row
        // strips the description's HTML: "Two <b>rooms</b>." is shown as "Two rooms.".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Two rooms.", ((TextView) row.findViewById(R.id.list_item_webview)).getText().toString());
    }

    @Test
    public void keypadOpensTheStopOfTheTypedKeycodeAndRefusesAnUnknownOne() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        View keypad = TourMenu.showTab(menu, 1).getView();
        // The keys 1, 0, 4, C, 3 and OK end on poi-slideshow's stop. After the stop is opened, the
        // typed text is left empty.
        type(keypad, R.id.stop_keyboard_layout_keycode_1, R.id.stop_keyboard_layout_keycode_0, R.id.stop_keyboard_layout_keycode_4,
                R.id.stop_keyboard_layout_keycode_c, R.id.stop_keyboard_layout_keycode_3, R.id.stop_keyboard_layout_keycode_ok);
        Intent started = AppFixture.nextStartedActivity();
        assertEquals(StopSlideShowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("poi-slideshow", started.getStringExtra("stop"));
        assertEquals("", ((TextView) keypad.findViewById(R.id.stop_keyboard_layout_text)).getText().toString());

        // 99 is no stop's keycode. No activity starts, and a Popup dialog is shown instead.
        type(keypad, R.id.stop_keyboard_layout_keycode_9, R.id.stop_keyboard_layout_keycode_9, R.id.stop_keyboard_layout_keycode_ok);
        assertNull(AppFixture.nextStartedActivity());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof Popup && popup.isShowing());
    }

    /**
     * Clicks each key in the order given. Then it runs the loopers for 50 ms so the work posted by
     * the last key, OK, is done before the caller checks.
     */
    private static void type(View keypad, int... keys) {
        for (int key : keys) {
            keypad.findViewById(key).performClick();
        }
        Loopers.runFor(50);
    }
}
