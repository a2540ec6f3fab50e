/*
 * Checks that ThemeManager and TranslationManager, both filled from the sample Application XML,
 * answer lookups by key. Theme lookups return colours as Integer, text, booleans and asset URIs,
 * and give null or false for keys they cannot answer. Translations resolve per language from the
 * TourML data first, then from an Android string resource of the same name, and otherwise return
 * the key wrapped in '@'. Both managers are singletons, so setUp re-initialises them before every
 * test.
 */
package com.aldenor.orpheodroidcontroller.managers;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** F4: theme colours, strings and asset URIs, and translations with their fallbacks, from the sample Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThemeAndTranslationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Persister.read with strict set to false parses the XML without failing on elements or
        // attributes that the model classes do not map.
        Application app = new Persister().read(Application.class, new File("stubs/server/data/app/demo-app.xml"), false);
        // Both singletons are filled from the same parsed Application, so the theme and the
        // translation assertions see one data set.
        ThemeManager.getInstance().init(app);
        TranslationManager.getInstance().init(app);
    }

    @Test
    public void themeGivesColoursStringsAndAssets() {
        ThemeManager theme = ThemeManager.getInstance();
        assertEquals(Integer.valueOf(-15064194), theme.getProperty("theme_nav_bar_bg_color"));
        assertEquals("Complete", theme.getPropertyString("theme_download_process"));
        assertTrue(theme.isProperty("gallery_display_arrows"));
        // absent or non-numeric keys give null, not an exception
        assertNull(theme.getProperty("theme_not_there"));
        // This key exists, since getPropertyString returns "Complete" for it, but its value is not
        // numeric, so getProperty gives null.
        assertNull(theme.getProperty("theme_download_process"));
        assertFalse(theme.isProperty("theme_not_there"));
        assertTrue(theme.getAssetUri("theme_language_bg_image").endsWith(".png"));
        // A theme key with no asset resolves to null, not to an empty URI.
        assertNull(theme.getAssetUri("theme_keyboard_bg_image"));
    }

    @Test
    public void translationFallsBackToResourcesThenToTheKey() {
        TranslationManager translations = TranslationManager.getInstance();
        // The same key gives different text per language code, so the language argument picks the
        // translation set.
        assertEquals("Demo guide", translations.getTranslation(context, "en", "app_name_title_bar"));
        assertEquals("Guide démo", translations.getTranslation(context, "fr", "app_name_title_bar"));
        // not in the TourML translations: the string resource of that name
        assertEquals(context.getString(com.aldenor.orpheodroidui.R.string.app_name),
                translations.getTranslation(context, "en", "app_name"));
        // nowhere
        assertEquals("@no_such_key@", translations.getTranslation(context, "en", "no_such_key"));
    }
}
