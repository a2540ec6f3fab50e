/*
 * Robolectric test of the HTML and URL stops opened from the tour menu. It reads what each stop
 * screen loaded into its shadow WebView, then calls the WebViewClient's link handling directly to
 * check the intent each link scheme starts. Finally it sets the stop's url_open_external_browser
 * prop, after which the menu opens the URL in the browser instead of a stop screen.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.stop.StopProps;
import com.aldenor.orpheodroidui.stop.TourMenuStops;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E6: the HTML and URL stops of the sample tour, opened from the tour menu. */
@RunWith(RobolectricTestRunner.class)
public class StopHTMLActivityTest {

    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void htmlPageAndUrlInTheWebViewLinksOutsideOrTheUrlInTheBrowser() {
        MenuActivity menu = TourMenuStops.tourMenu(SERVER);
        StopHTMLActivity html = TourMenuStops.open(menu, "poi-html");
        // The shadow records what the screen loaded, so it can be read without rendering the page.
        ShadowWebView page = shadowOf((WebView) html.findViewById(R.id.stop_html_webview));
        assertEquals("HTML stop", ((TextView) html.findViewById(R.id.actionbar_custom_view_title)).getText().toString());
        // the stop's html in a page with the app's font, on its poi_bg_color
        String data = page.getLastLoadDataWithBaseURL().data;
        // data is the last string passed to loadDataWithBaseURL: the stop's html inside a page
        // that declares the app's font from the asset folder.
        assertTrue(data, data.contains("<body><h1>Welcome</h1><p>This page comes from the tour.</p></body>"));
        assertTrue(data.contains("src:url('file:///android_asset/fonts/default.ttf')"));
        // The background is compared as the packed colour int that the screen set on the web view.
        assertEquals(-1, page.getBackgroundColor());

        StopHTMLActivity url = TourMenuStops.open(menu, "poi-url");
        WebView web = url.findViewById(R.id.stop_html_webview);
        // The expected URL is built on the test server's base, so the check holds whatever port
        // the server uses.
        assertEquals(SERVER.base() + "pages/info.html", shadowOf(web).getLastLoadedUrl());
        // links leave the page: web pages to the browser, tel: to the dialer, mailto: to a mail, others nowhere
        WebViewClient links = shadowOf(web).getWebViewClient();
        // true means the WebView will not load the link itself. The browser intent it started is
        // read right after.
        assertTrue(links.shouldOverrideUrlLoading(web, "https://example.org/a"));
        Intent browser = AppFixture.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a", browser.getDataString());
        // For tel: and mailto: links only the started intent is checked, not the return value.
        links.shouldOverrideUrlLoading(web, "tel:0450000000");
        assertEquals(Intent.ACTION_DIAL, AppFixture.nextStartedActivity().getAction());
        links.shouldOverrideUrlLoading(web, "mailto:info@example.org?subject=Visit");
        Intent mail = AppFixture.nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mailto address is passed to EXTRA_EMAIL as an array, and its subject parameter to
        // EXTRA_SUBJECT.
        assertArrayEquals(new String[]{"info@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Visit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // An intent: link is consumed (true) but starts nothing.
        assertTrue(links.shouldOverrideUrlLoading(web, "intent://scan/"));
        assertNull(AppFixture.nextStartedActivity());

        // url_open_external_browser: the browser instead of a stop screen
        StopProps.put("poi-url", "url_open_external_browser", "true");
        // openStop still returns true when it starts the browser instead of a stop screen.
        assertTrue(menu.openStop("poi-url"));
        Intent external = AppFixture.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(SERVER.base() + "pages/info.html", external.getDataString());
    }
}
