/*
 * Maps the Application root element onto its id, an optional lastModified stamp, a metadata block,
 * its assets and its tour references. Simple XML fills the fields by reflection through the
 * no-argument constructor, and the getters only hand them out.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import java.util.List;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Root of the application document
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
@Root(name = "Application")
public class Application {

    /**
     * The only required field here: an Application element without an id attribute makes
     * deserialization fail.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String id;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String lastModified;

    /**
     * Optional elements and lists stay null, not empty, when the document leaves them out, so
     * callers must check before iterating.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Element(name = "ApplicationMetadata", required = false)
    private ApplicationMetadata applicationMetadata;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "Asset")
    private List<Asset> assetList;

    /**
     * TourRef entries repeat inline, each directly under Application, with no wrapping list
     * element.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "TourRef")
    private List<TourRef> tourRefList;

    /**
     * empty constructor
     */
    public Application() {

    }

    public String getId() {
        return id;
    }

    public String getLastModified() {
        return lastModified;
    }

    public ApplicationMetadata getApplicationMetadata() {
        return applicationMetadata;
    }

    public List<Asset> getAssetList() {
        return assetList;
    }

    public List<TourRef> getTourRefList() {
        return tourRefList;
    }
}
