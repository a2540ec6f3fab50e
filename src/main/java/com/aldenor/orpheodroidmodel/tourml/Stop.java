/*
 * Maps a TourML Stop XML element onto a Java object through Simple XML annotations. Each stop
 * carries id and view attributes, an optional title and description, a list of asset references
 * and a property set. Elements and attributes are bound in the TourML namespace, except the
 * ga_title attribute, which is declared without one.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of Tour, describes a Stop
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Stop {

    /**
     * id and view are required attributes, so Simple XML rejects a Stop element that lacks either
     * of them.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String id;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String view;

    /**
     * Title and Description are optional, and they stay null when the element is absent.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Title", required = false)
    private String             title;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Description", required = false)
    private String description;

    /**
     * The inline list collects repeated AssetRef elements placed directly under Stop, with no
     * wrapper element; it stays null when the stop has no asset references.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "AssetRef")
    private List<AssetRef>             assetRefList;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "PropertySet", required = false)
    private PropertySet                propertySet;

    /**
     * Optional attribute read without the TourML namespace, unlike the fields above; its accessors
     * are getGATitle and setGATitle.
     */
    @Attribute(required = false)
    protected String ga_title;

    /**
     * empty constructor
     */
    public Stop() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }

    public void setAssetRefList(List<AssetRef> assetRefList) {
        this.assetRefList = assetRefList;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public void setPropertySet(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    public String getGATitle() {
        return ga_title;
    }

    public void setGATitle(String ga_title) {
        this.ga_title = ga_title;
    }
}
