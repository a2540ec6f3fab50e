/*
 * Maps the TourMetadata element with Simple XML: Title and Description as text children, an
 * optional RootStopRef, repeated AppResource and AssetRef children and an optional PropertySet.
 * Every part is optional, so any getter can return null.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of Tour, describes the Tour metadata
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class TourMetadata {

    /**
     * Holds the text of the Title child element.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Title", required = false)
    private String title;

    /**
     * Read into the object but exposed by no getter in this class.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Description", required = false)
    private String description;

    /**
     * Null when the tour names no root stop, so callers must check it before reading its id.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "RootStopRef", required = false)
    private RootStopRef rootStopRef;

    /**
     * Inline lists: AppResource and AssetRef elements sit directly under TourMetadata and are
     * split by element name; a kind with none present leaves its list null.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "AppResource")
    private List<AppResource> appResourceList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "AssetRef")
    private List<AssetRef> assetRefList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * empty constructor
     */
    public TourMetadata() {

    }

    public String getTitle() {
        return title;
    }

    public RootStopRef getRootStopRef() {
        return rootStopRef;
    }

    public List<AppResource> getAppResourceList() {
        return appResourceList;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }
}
