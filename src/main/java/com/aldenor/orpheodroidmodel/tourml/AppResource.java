/*
 * Maps an AppResource element of the TourML namespace with Simple XML, keeping its two optional
 * attributes as plain text.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Part of TourMetadata, reference to an application resource
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class AppResource {

    /**
     * Optional, so an AppResource without an id still parses and this stays null.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String id;

    /**
     * Also optional and null when the element gives no usage.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String usage;

    /**
     * empty constructor
     */
    public AppResource() {

    }

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
