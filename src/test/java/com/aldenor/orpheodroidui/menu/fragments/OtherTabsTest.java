/*
 * Checks three tabs: the news tab (HTML, or a page URL), the QR code tab turning a scanned text
 * into a stop, and the debug beacon console. The server adds a sixth tab at index 5, tab-web, of
 * type "poi url", whose content is the poi-url stop. Each test builds the menu, takes a tab's
 * fragment through TourMenu.showTab, and asserts on the web view, the next started intent, a Popup
 * dialog or the console text. The per-test resource overrides let the last test switch on the
 * Ubudu SDK and swap the fragment built for tab 4.
 */
package com.aldenor.orpheodroidui.menu.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.EditedTourServer;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.TourMenu;
import com.aldenor.orpheodroidui.menu.fragments.debug.DebugBleUbuduFragment;
import com.aldenor.orpheodroidui.menu.fragments.qrcode.StopQRCodeFragment;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.slideshow.StopSlideShowActivity;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;
import com.ubudu.indoorlocation.ILBeacon;
import com.ubudu.indoorlocation.UbuduIndoorLocationManager;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduStartCallback;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static com.aldenor.orpheodroidui.menu.EditedTourServer.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C7, C8, C10: the news tab (HTML or URL), the QR code tab and the debug beacon console. */
@RunWith(RobolectricTestRunner.class)
public class OtherTabsTest {

    /** The sample tour with a sixth tab: the web page stop poi-url as a "poi url" tab. */
    @ClassRule
    public static final EditedTourServer SERVER = new EditedTourServer("", tab("tab-web", "poi url", "poi-url"));

    /**
     * Resource values changed through this rule apply to one test only.
     */
    @Rule
    public final ResourceOverrides.Rule device = new ResourceOverrides.Rule();

    @Test
    public void newsTabShowsItsHtmlOrItsUrl() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);

        // Tab 3 is the sample news stop, loaded as HTML data. Tab 5, the added tab, loads
        // poi-url's page as a URL on the content server.
        WebView news = TourMenu.showTab(menu, 3).getView().findViewById(R.id.stop_html_webview);
        assertTrue(shadowOf(news).getLastLoadDataWithBaseURL().data.contains("<p>The garden reopens in May.</p>"));
        WebView web = TourMenu.showTab(menu, 5).getView().findViewById(R.id.stop_html_webview);
        assertEquals(SERVER.base() + "pages/info.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scannedCodeOpensTheStopOfItsKeycodeAndAnotherTextIsRefused() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopQRCodeFragment scan = TourMenu.showTab(menu, 4);

        // A scanned text that carries a keycode opens that keycode's stop.
        scan.onQRCodeRead("https://museum.example/stop?keycode=1103", null);
        Intent started = AppFixture.nextStartedActivity();
        assertEquals(StopSlideShowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("poi-slideshow", started.getStringExtra("stop"));

        // refresh is called between the two reads, and the second read is then checked on its own.
        scan.refresh();
        // "hello" names no keycode. No activity starts, and a Popup dialog is shown.
        scan.onQRCodeRead("hello", null);
        assertNull(AppFixture.nextStartedActivity());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof Popup && popup.isShowing());
    }

    /** Nothing starts the console in code: a device configured with the Ubudu SDK names it in a fragment_* string. */
    @Test
    public void debugConsoleListsTheBeaconsTheUbuduSdkRanges() {
        // Turns on the Ubudu SDK with a namespace. Naming the console class in fragment_qrcode
        // makes tab 4 build DebugBleUbuduFragment in place of the QR code fragment.
        device.put(R.bool.ble_use_ubudu_sdk, true).put(R.string.ble_ubudu_namespace, "demo")
                .put(R.string.fragment_qrcode, DebugBleUbuduFragment.class.getName());
        // The SDK's shared instance is reset so that the getSharedInstance call below makes a
        // fresh one, built after the overrides above are set.
        UbuduIndoorLocationSDK.resetSharedInstance();
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        DebugBleUbuduFragment console = TourMenu.showTab(menu, 4);
        UbuduIndoorLocationManager ubudu = UbuduIndoorLocationSDK.getSharedInstance(menu).getIndoorLocationManager();
        // The callbacks do nothing. The test only needs the manager started before it is fed
        // beacons.
        ubudu.start(new UbuduStartCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onRestartedAfterContentAutoUpdated() {
            }
        });

        // Two ranged beacons are fed in this order. The console prints one line for each, in the
        // same order: the two numbers joined by "/", then the rssi.
        ubudu.feedRangedBeacons(Arrays.asList(new ILBeacon(1, 2, -60), new ILBeacon(1, 3, -75)));
        Loopers.runFor(50);
        assertEquals("In range beacon: 1/2 -> rssi: -60\nIn range beacon: 1/3 -> rssi: -75\n",
                ((TextView) console.getView().findViewById(R.id.console)).getText().toString());
    }
}
