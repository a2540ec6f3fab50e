/*
 * Resolves a display string for a language and key: first from translations loaded from an
 * Application into an in-memory map, then from the Android string resources, and last as a marker.
 * One shared instance, created on the first getInstance call, holds the map, so init or
 * addTranslation must run before getTranslation for loaded entries to take precedence.
 */
package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Translation;

import java.util.HashMap;
import java.util.Locale;

public class TranslationManager {

    private static TranslationManager instance;
    /**
     * Keyed by language code, then by translation key; addTranslation creates the inner map the
     * first time a language appears.
     */
    private HashMap<String, HashMap<String, String>> translations;

    private TranslationManager() {
        translations = new HashMap<String, HashMap<String, String>>();
    }

    public static TranslationManager getInstance() {
        if (instance == null) {
            instance = new TranslationManager();
        }
        return instance;
    }

    public void init(Application applicationObject) {
        if (applicationObject == null || applicationObject.getApplicationMetadata() == null || applicationObject.getApplicationMetadata().getTranslationList() == null) {
            // aucune traduction fournie, on utilisera les fichiers de ressources
            return;
        }
        // Earlier entries are dropped only when the application supplies a translation list;
        // otherwise the early return above keeps the previous map.
        translations = new HashMap<String, HashMap<String, String>>();
        for (Translation translation : applicationObject.getApplicationMetadata().getTranslationList()) {
            addTranslation(translation.getLang(), translation.getName(), translation.getValue());
        }
    }

    public void addTranslation(String lang, String key, String value) {
        if (!translations.containsKey(lang)) {
            translations.put(lang, new HashMap<String, String>());
        }
        translations.get(lang).put(key, value);
    }

    public String getTranslation(Context context, String lang, String key) {
        if (translations.containsKey(lang) && translations.get(lang).containsKey(key)) {
            // il existe une traduction dans la langue spécifique
            String translation = translations.get(lang).get(key);
            if (translation != null) {
                // Turns the stored two-character sequence backslash-n into a real line break, so a
                // stored a\nb shows as two lines.
                translation = translation.replace("\\n", "\n");
            }
            return translation;
        }

        String packageName = context.getPackageName();
        int id = context.getResources().getIdentifier(key, "string", packageName);
        // getIdentifier gives 0 when no string resource has that name; getString then throws, the
        // catch absorbs it, and the key title ends as @title@.
        if (id >= 0) {
            // on cherche la traduction dans les fichiers de ressources
            try {
                return context.getResources().getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // ni dans tourml ni dans res
        return "@" + key + "@";
    }

    public String getTranslationForDefaultLocale(Context context, String key) {
        Locale locale = Locale.getDefault();
        // Only the language part of the locale is used, e.g. fr for fr_FR.
        return getTranslation(context, locale.getLanguage(), key);
    }
}
