/*
 * Maps a PropertySet element with Simple XML as the list of its Property children, with no wrapper
 * element between them.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * List of Property
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class PropertySet {

    /**
     * Stays null, not empty, when the set has no Property child, so callers check before
     * iterating.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Property")
    private List<Property> list;

    /**
     * empty constructor
     */
    public PropertySet() {

    }

    public List<Property> getList() {
        return list;
    }
}
