/*
 * Robolectric test that opens the 360 and KRPANO stops from the tour menu and checks that each web
 * view loads 360.html from its panorama zip. The zip must be unpacked under a zips folder. A
 * shared helper waits for the load, then climbs the loaded file URL's path to check the file name,
 * the zip's folder and the zips parent.
 */
package com.aldenor.orpheodroidui.stop.m360;

import android.app.Activity;
import android.webkit.WebView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.orpheodroidui.stop.krpano.StopKRPANOActivity;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E9: the 360 image and KRPANO stops load the unzipped panorama's 360.html in their web views. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void panoramaStopsLoadTheirUnzippedPage() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        assertLoadsPanorama(TourMenuStops.open(menu, "poi-360"), R.id.stop_360_webview, "pano1");
        // The type argument is given explicitly because the value goes to an Activity parameter
        // rather than an assignment.
        assertLoadsPanorama(TourMenuStops.<StopKRPANOActivity>open(menu, "poi-krpano"), R.id.stop_krpano_webview, "krpano1");
    }

    private static void assertLoadsPanorama(Activity stop, int webViewId, String zip) {
        WebView web = stop.findViewById(webViewId);
        // The page loads only after the zip is unpacked, so the test polls until the web view has
        // a URL.
        Loopers.waitFor("panorama page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // the zip unpacked under zips/ (the downloaded file itself is under assets/)
        File page = new File(URI.create(url).getPath());
        assertTrue(url, page.isFile());
        assertEquals("360.html", page.getName());
        assertEquals(zip, page.getParentFile().getName());
        assertEquals("zips", page.getParentFile().getParentFile().getName());
    }
}
