/*
 * Maps the RootStopRef element with Simple XML; its only attribute names the root Stop of the
 * tour.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Part of TourMetadata, reference to the root Stop
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class RootStopRef {

    /**
     * Optional; null when the element has no id attribute.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String id;

    /**
     * empty constructor
     */
    public RootStopRef() {

    }

    public String getId() {
        return id;
    }
}
