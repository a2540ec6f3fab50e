/*
 * Maps an AssetRef element with Simple XML, holding the id of an Asset and an optional usage text.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Reference to an Asset, with the usage it is referred for
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class AssetRef {

    /**
     * Required, so an AssetRef without an id fails the parse of the document.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String id;

    /**
     * Null when the attribute is absent.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String usage;

    /**
     * empty constructor
     */
    public AssetRef() {

    }

    public String getId() {
        return id;
    }

    public String getUsage() {
        return usage;
    }
}
