/*
 * Holds one available language: its xml:lang code, an optional uri attribute and the element's
 * text. Setters for lang and value let an instance also be filled in code.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Text;

/**
 * Part of ApplicationMetadata, an available language
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Language {

    /**
     * Read from the standard xml:lang attribute, in the XML namespace rather than the TourML one.
     */
    @Namespace(reference = "http://www.w3.org/XML/1998/namespace", prefix = "xml")
    @Attribute(required = false)
    protected String lang;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String uri;

    /**
     * Taken from the text content of the Language element itself.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Text(required = false)
    private String value;

    /**
     * empty constructor
     */
    public Language() {

    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUri() {
        return uri;
    }
}
