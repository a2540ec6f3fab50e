/*
 * Describes one entry of a menu or home screen through an optional PropertySet and any number of
 * inline AssetRef elements. Both stay null when the document leaves them out.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;

/**
 * Part of Menu or Home, describes an entry
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Block {

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    /**
     * AssetRef elements follow directly inside Block; an entry with none yields a null list.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "AssetRef")
    private List<AssetRef> assetRefList;

    /**
     * empty constructor
     */
    public Block() {

    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public List<AssetRef> getAssetRefList() {
        return assetRefList;
    }
}
