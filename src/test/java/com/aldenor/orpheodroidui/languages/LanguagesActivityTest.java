/*
 * Tests the language screen in two ways. Launched with a plain intent, as the loading screen does,
 * it picks a language by itself (the device's, or the only one, or a saved one) and opens Home.
 * Launched from Home's Languages block or with languages_force_display, it shows a list of names
 * and flags, and a click sets the language and the default Locale before Home opens. Flags load
 * through Picasso, so the list test moves the main looper's clock until both rows have a drawable.
 */
package com.aldenor.orpheodroidui.languages;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.HomeActivity;
import com.aldenor.orpheodroidui.HomeActivityTest;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.testing.AppFixture;
import com.aldenor.testing.ContentServerRule;
import com.aldenor.testing.Loopers;
import com.aldenor.testing.ResourceOverrides;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A6: the language screen, from the loading screen's plain start and from the Home LANGUAGES block. */
@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest {

    @Rule
    public final ResourceOverrides.Rule resources = new ResourceOverrides.Rule();

    /**
     * One content server for the class; it serves the application with its two languages and the
     * flag images.
     */
    @ClassRule
    public static final ContentServerRule SERVER = new ContentServerRule();

    @Test
    public void afterLoadingTheDeviceLanguageIsPickedAndHomeOpens() {
        AppFixture.start(SERVER, "en");
        // LoadingActivity starts intent_loading_next_activity with a plain intent
        LanguagesActivity languages = AppFixture.launch(LanguagesActivity.class,
                new Intent(AppFixture.app(), LanguagesActivity.class));

        // "en" has a tour: languages_auto_select_depending_on_device_locale picks it; the app has a Home
        Intent next = AppFixture.nextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(languages.isFinishing());
        // The language picked is the one with the device's locale, "en".
        assertEquals("en", AppFixture.app().getLanguage().getLang());
    }

    @Test
    public void theOnlyLanguageIsPickedOnce() {
        Application application = AppFixture.start(SERVER, "en");
        // Keeps only English in the application's metadata and saves it, so the screen sees a
        // single language.
        application.getApplicationMetadata().getLanguageList().removeIf(l -> !"en".equals(l.getLang()));
        AppFixture.persistence().saveApplication(application, null);

        AppFixture.launch(LanguagesActivity.class, new Intent(AppFixture.app(), LanguagesActivity.class));

        assertEquals(HomeActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
        // Home is started only once: the single language does not lead to a second start.
        assertNull(AppFixture.nextStartedActivity());
    }

    @Test
    public void theListShowsNamesAndFlagsAndAChoiceSwitchesTheLocale() {
        AppFixture.start(SERVER, "en");
        HomeActivity home = AppFixture.launch(HomeActivity.class, new Intent(AppFixture.app(), HomeActivity.class));
        HomeActivityTest.block(home, "Languages").performClick();
        LanguagesActivity languages = (LanguagesActivity) AppFixture.launchNext();

        ListView list = languages.findViewById(R.id.languages_list);
        // Two languages, English and French.
        assertEquals(2, list.getAdapter().getCount());
        // the flags come from the languages' URIs on the server, through Picasso
        // Picasso hands its results over in batches, 200 ms apart on the device's clock
        Loopers.waitFor("flags", () -> {
            // Each poll moves the clock 50 ms, so Picasso's 200 ms batches arrive after a few
            // polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return flag(list, 0) != null && flag(list, 1) != null;
        });
        assertEquals("English", ((TextView) list.getChildAt(0).findViewById(R.id.languages_item_text)).getText().toString());
        assertEquals("Français", ((TextView) list.getChildAt(1).findViewById(R.id.languages_item_text)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.languages_item_image).getVisibility());
        // The French flag was fetched from the server, which shows the image came from the
        // language's URI.
        assertTrue(SERVER.server().getRequests().stream().anyMatch(r -> r.contains("media/flag-fr.png")));

        // Clicking row 1 picks French: the app's language, then the default Locale, then Home.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("fr", AppFixture.app().getLanguage().getLang());
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals(HomeActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withSaveSelectionOnAChoiceIsSavedAndPickedAtTheNextStart() {
        AppFixture.start(SERVER, "en");
        // Set after start but before the screen is launched, so the screen reads it.
        ResourceOverrides.set(R.bool.languages_save_selection, true);
        // The forced display shows the list even though auto-select would pick "en".
        LanguagesActivity forced = AppFixture.launch(LanguagesActivity.class,
                new Intent(AppFixture.app(), LanguagesActivity.class).putExtra("languages_force_display", true));
        ListView list = forced.findViewById(R.id.languages_list);
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("fr", AppFixture.app().getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, 0)
                .getString("languages_locale", null));
        // Takes the Home intent off the queue so the next check sees only the second launch's
        // start.
        AppFixture.nextStartedActivity();

        // Setting "en" shows that the saved "fr", not the current language, decides at the next
        // start.
        AppFixture.app().getLanguage().setLang("en");
        LanguagesActivity start = AppFixture.launch(LanguagesActivity.class, new Intent(AppFixture.app(), LanguagesActivity.class));
        assertEquals("fr", AppFixture.app().getLanguage().getLang());
        assertEquals(HomeActivity.class.getName(), AppFixture.nextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    /**
     * Returns the row's flag drawable, or null while the row is not laid out or the image has not
     * arrived.
     */
    private static Object flag(ListView list, int row) {
        View child = list.getChildAt(row);
        return child == null ? null : ((ImageView) child.findViewById(R.id.languages_item_image)).getDrawable();
    }
}
