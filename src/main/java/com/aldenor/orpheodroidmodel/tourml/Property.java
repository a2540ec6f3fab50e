/*
 * Maps a Property element with Simple XML: the required name attribute gives the key and the
 * element's own text gives the value.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Text;

/**
 * Part of PropertySet, a named value
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Property {

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String name;

    /**
     * Optional text content, so a Property with only a name attribute still parses.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Text(required = false)
    private String property;

    /**
     * empty constructor
     */
    public Property() {

    }

    public String getName() {
        return name;
    }

    public String getProperty() {
        return property;
    }
}
