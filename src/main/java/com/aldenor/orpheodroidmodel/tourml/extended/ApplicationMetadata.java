/*
 * Groups the application-wide settings read from ApplicationMetadata: configuration entries,
 * translated strings, available languages, and two BlockList elements for the menu and the home
 * screen. Every field is optional and stays null when absent.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of Application, holds configs, translations, languages, menu and home
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class ApplicationMetadata {

    /**
     * Config, Translation and Language entries each repeat inline under ApplicationMetadata,
     * without a wrapping list element.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Config")
    private List<Config> configList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Translation")
    private List<Translation> translationList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Language")
    private List<Language> languageList;

    /**
     * Menu and Home share the BlockList type; each is a separate element whose Block children are
     * read the same way.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Menu", required = false)
    private BlockList menu;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Home", required = false)
    private BlockList home;

    /**
     * empty constructor
     */
    public ApplicationMetadata() {

    }

    /**
     * Returns the list as parsed, which is null rather than empty when no Config appears.
     */
    public List<Config> getConfigList() {
        return configList;
    }

    public List<Translation> getTranslationList() {
        return translationList;
    }

    public List<Language> getLanguageList() {
        return languageList;
    }

    public BlockList getMenu() {
        return menu;
    }

    public BlockList getHome() {
        return home;
    }
}
