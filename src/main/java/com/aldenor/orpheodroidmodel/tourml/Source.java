/*
 * Maps a Source element with Simple XML: a required uri, optional format, filesize, lastModified
 * and xml:lang attributes, and an optional PropertySet child.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * Part of Asset, describes one downloadable file
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Source {

    /**
     * Required: a Source without a uri fails the parse of the document.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String uri;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String format;

    /**
     * A primitive long, so a Source without a filesize attribute reads 0 rather than null.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected long filesize;

    /**
     * Kept as raw text; nothing here parses it into a time.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String lastModified;

    /**
     * Unlike the other attributes this one is bound to the XML namespace, so it matches the
     * standard xml:lang attribute.
     */
    @Namespace(reference = "http://www.w3.org/XML/1998/namespace", prefix = "xml")
    @Attribute(required = false)
    protected String lang;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * empty constructor
     */
    public Source() {

    }

    public String getUri() {
        return uri;
    }

    public String getFormat() {
        return format;
    }

    public long getFilesize() {
        return filesize;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
