/*
 * Describes one tour listed by the application: identifying attributes such as id, language,
 * modification stamp, path and image, optional title and description elements, a PropertySet and
 * inline AssetRef elements. Simple XML fills the fields and the getters return them unchanged.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of Application, reference to a tour
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class TourRef {

    /**
     * Required: a TourRef without an id attribute makes deserialization of the whole Application
     * fail.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String id;

    /**
     * xml:lang in the XML namespace, as in Language and Translation.
     */
    @Namespace(reference = "http://www.w3.org/XML/1998/namespace", prefix = "xml")
    @Attribute(required = false)
    protected String lang;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String lastModified;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String path;

    /**
     * A primitive, so an absent preloaded attribute reads as false rather than null.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected boolean preloaded;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String image;

    /**
     * Unlike the other attributes it carries no field-level namespace annotation; it is read under
     * the name ga_title and returned by getGATitle.
     */
    @Attribute(required = false)
    protected String ga_title;

    /**
     * Title and Description are read as the text of child elements, not as attributes; each is
     * null when missing.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Title", required = false)
    private String title;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "Description", required = false)
    private String description;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * AssetRef entries sit directly under TourRef; null when there are none.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "AssetRef")
    private List<AssetRef> assetRefList;

    /**
     * empty constructor
     */
    public TourRef() {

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

    public String getPath() {
        return path;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    public String getImage() {
        return image;
    }

    public String getGATitle() {
        return ga_title;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
