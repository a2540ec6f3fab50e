/*
 * Maps an Asset element with Simple XML: a required id, an optional type, the Source children
 * listed directly under it and an optional PropertySet child.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of Tour or Application, describes an Asset and its sources
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Asset {

    /**
     * Required attribute: Simple XML fails the parse of the whole document when an Asset has no
     * id.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String id;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String type;

    /**
     * Inline list, so the Source elements sit directly inside Asset with no wrapper; with none
     * present the field stays null, so getSourceList can return null.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Source")
    private List<Source> sourceList;

    /**
     * Null when the Asset has no PropertySet child.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * empty constructor
     */
    public Asset() {

    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<Source> getSourceList() {
        return sourceList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
