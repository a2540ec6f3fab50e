/*
 * Maps a TourMLRef element with Simple XML, holding the uri of one tour document listed in a
 * TourSet.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Part of TourSet, reference to a tour document
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class TourMLRef {

    /**
     * Optional; null when the reference gives no uri attribute.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String uri;

    /**
     * empty constructor
     */
    public TourMLRef() {

    }

    public String getUri() {
        return uri;
    }
}
