/*
 * Tests tours locked by a QR code against a server whose demo-app.xml gives the demo tour the
 * tour_qrcode property UNLOCK-1. Before each test, setUp starts the app, gives the device a back
 * camera with camera permission, and opens Home. A scan is simulated by calling onQRCodeRead on
 * the fragment held in qrcode_layout. A rejected code is checked through the latest dialog's
 * message and through the absence of any started activity; an accepted one through the
 * TourActivity intent it starts.
 */
package com.aldenor.orpheodroidui.tours.qrcode;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.HomeActivityTest;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.tours.TourActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** B4: a tour locked by a QR code, unlocked by scanning it (TourQRCodeFragment.onQRCodeRead). */
@RunWith(RobolectricTestRunner.class)
public class TourQRCodeTest {

    /**
     * The new property goes right after the opening PropertySet tag that follows the tour's
     * description. The search text includes the newline and indent, so it has to match the file's
     * layout exactly.
     */
    @ClassRule
    public static final ContentServerRule LOCKED = new ContentServerRule("app/demo-app.xml", xml -> xml.replace(
            "<tourml:Description>A short tour with one stop of each kind.</tourml:Description>\n    <tourml:PropertySet>",
            "<tourml:Description>A short tour with one stop of each kind.</tourml:Description>\n    <tourml:PropertySet>"
                    + "<tourml:Property tourml:name=\"tour_qrcode\">UNLOCK-1</tourml:Property>"));

    /**
     * Rebuilt by setUp for each test.
     */
    private HomeActivity home;

    @Before
    public void setUp() {
        AppFixture.start(LOCKED, "en");
        // Set up before any screen opens, since the scanner's decoder view runs on the camera.
        AppFixture.backCamera();
        home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
    }

    @Test
    public void theUnlockBlockScansAnyTourCode() {
        HomeActivityTest.block(home, "Unlock a tour").performClick();
        TourQRCodeActivity scanner = (TourQRCodeActivity) AppFixture.launchNext();
        assertEquals("Scan a QR code", scanner.getOrpheoActionBar().getTitleTextView().getText().toString());
        TourQRCodeFragment fragment = fragment(scanner);
        assertNotNull(fragment.getView().findViewById(R.id.qrcode_qrdecoderview));

        // A code that belongs to no tour shows a popup and starts nothing.
        fragment.onQRCodeRead("NOT-A-TOUR-CODE", null);
        assertEquals("This QR code is not recognised.", popupMessage());
        assertNull(AppFixture.nextStartedActivity());

        // A tour's code opens that tour's details, with its id in tourRefId, and finishes the
        // scanner.
        fragment.onQRCodeRead("UNLOCK-1", null);
        Intent details = AppFixture.nextStartedActivity();
        assertEquals(TourActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("demo-en", details.getStringExtra("tourRefId"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void aLockedTourStaysLockedUntilItsCodeIsScanned() {
        HomeActivityTest.block(home, "Demo tour").performClick();
        TourActivity locked = (TourActivity) AppFixture.launchNext();
        // A locked tour shows this prompt in place of the download state.
        assertEquals("Scan the tour's QR code to unlock it", stateText(locked));
        locked.findViewById(R.id.tour_item_action).performClick();
        TourQRCodeActivity scanner = (TourQRCodeActivity) AppFixture.launchNext();
        // The locked screen passes the code it expects to the scanner as an extra, then finishes
        // itself.
        assertEquals("UNLOCK-1", scanner.getIntent().getStringExtra("tour_qrcode"));
        assertTrue(locked.isFinishing());

        // A code other than the one this tour expects gives its own message and starts nothing.
        fragment(scanner).onQRCodeRead("UNLOCK-2", null);
        assertEquals("This QR code does not unlock this tour.", popupMessage());
        assertNull(AppFixture.nextStartedActivity());

        fragment(scanner).onQRCodeRead("UNLOCK-1", null);
        // The matching code opens the details again, on a new TourActivity instance.
        TourActivity unlocked = (TourActivity) AppFixture.launchNext();
        // unlocked, a QR tour starts its download by itself
        Loopers.waitFor("downloaded", 30000, () -> "Start the tour".equals(stateText(unlocked)));
    }

    @Test
    public void aCodeOfNoTourReadAfterATourCodeOpensNothing() {
        HomeActivityTest.block(home, "Unlock a tour").performClick();
        TourQRCodeActivity scanner = (TourQRCodeActivity) AppFixture.launchNext();
        // This first code opens the tour and finishes the scanner; the next read must still start
        // nothing.
        fragment(scanner).onQRCodeRead("UNLOCK-1", null);
        assertEquals(TourActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());

        fragment(scanner).onQRCodeRead("NOT-A-TOUR-CODE", null);
        assertNull(AppFixture.nextStartedActivity());
    }

    @Test
    public void aRecreatedScannerHasOneScanner() {
        ActivityController<TourQRCodeActivity> scanner = Robolectric.buildActivity(TourQRCodeActivity.class,
                new Intent(AppFixture.app(), TourQRCodeActivity.class)).setup();
        // recreate restores the fragments the activity had, so this count catches a second scanner
        // fragment added on top of the restored one.
        scanner.recreate();
        assertEquals(1, scanner.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TourQRCodeFragment).count());
    }

    /**
     * The fragment is found through the id of its container.
     */
    private static TourQRCodeFragment fragment(TourQRCodeActivity scanner) {
        return (TourQRCodeFragment) scanner.getSupportFragmentManager().findFragmentById(R.id.qrcode_layout);
    }

    private static String stateText(TourActivity tour) {
        return ((TextView) tour.findViewById(R.id.tour_item_state)).getText().toString();
    }

    /**
     * The latest dialog must still be showing; its text comes from popup_message.
     */
    private static String popupMessage() {
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return ((TextView) popup.findViewById(R.id.popup_message)).getText().toString();
    }
}
