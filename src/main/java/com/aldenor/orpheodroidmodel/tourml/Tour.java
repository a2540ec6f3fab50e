/*
 * Maps the root Tour element of a TourML document with Simple XML. The required id and the
 * optional xml:lang, lastModified and ga_title attributes sit on the root element. TourMetadata,
 * Stop, Asset and Connection children are collected as they appear, each kind into its own list.
 * Every child is optional, so any getter can return null.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Root of a TourML tour document
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
@Root(name = "Tour")
public class Tour {

    /**
     * Required; a document whose Tour has no id fails the parse.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String id;

    @Namespace(reference = "http://www.w3.org/XML/1998/namespace", prefix = "xml")
    @Attribute(required = false)
    protected String lang;

    /**
     * Kept as text; nothing here parses it into a time.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String lastModified;

    /**
     * Read under its own name without the namespace annotation the other attributes carry, and
     * returned by getGATitle.
     */
    @Attribute(required = false)
    protected String ga_title;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "TourMetadata", required = false)
    private TourMetadata tourMetaData;

    /**
     * Inline lists: Stop, Asset and Connection elements appear straight under Tour and are split
     * by element name; a kind with no element leaves its list null, not empty.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Stop")
    private List<Stop> stopList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Asset")
    private List<Asset> assetList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Connection")
    private List<Connection> connectionList;

    /**
     * empty constructor
     */
    public Tour() {

    }

    public String getId() {
        return id;
    }

    public String getLang() {
        return lang;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getGATitle() {
        return ga_title;
    }

    public TourMetadata getTourMetaData() {
        return tourMetaData;
    }

    public List<Stop> getStopList() {
        return stopList;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public List<Connection> getConnectionList() {
        return connectionList;
    }
}
