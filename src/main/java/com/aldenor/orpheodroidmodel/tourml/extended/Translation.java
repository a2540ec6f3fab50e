/*
 * Holds one translated string: the text of a Translation element, keyed by its name attribute and
 * its xml:lang language code, all three optional.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Text;

/**
 * Part of ApplicationMetadata, a translated string
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Translation {

    @Namespace(reference = "http://www.w3.org/XML/1998/namespace", prefix = "xml")
    @Attribute(required = false)
    protected String lang;

    /**
     * Key of the string, read from the name attribute; null when absent.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String name;

    /**
     * The translated text is the element's own text content.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Text(required = false)
    private String value;

    /**
     * empty constructor
     */
    public Translation() {

    }

    public String getLang() {
        return lang;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
