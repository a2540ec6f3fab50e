package com.aldenor.orpheodroidcontroller.managers.tourml;

import android.util.Log;

import com.aldenor.orpheodroidmodel.tourml.AppResource;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Block;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;
import com.aldenor.orpheodroidutils.slideshow.Image;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The Class TourMLManager.
 */
public class TourMLManager {

    /** The instance. */
    private static TourMLManager instance = null;

    /** The current tour. */
    private Tour currentTour;

    /** The current stop. */
    private Stop currentStop;

    /** The current application. */
    private Application currentApplication;

    /**
     * Gets the single instance of TourMLManager.
     *
     * @return single instance of TourMLManager
     */
    public static TourMLManager getInstance() {
        // Lazily created shared instance that holds the current application, tour and stop.
        if( instance == null ) {
            instance = new TourMLManager();
        }
        return instance;
    }

    /**
     * Instantiates a new tour ml manager.
     */
    private TourMLManager() {}

    /**
     * Sets the current stop.
     *
     * @param stop the new current stop
     */
    public void setCurrentStop(Stop stop) {
        this.currentStop = stop;
    }

    /**
     * Gets the current stop.
     *
     * @return the current stop
     */
    public Stop getCurrentStop() {
        return currentStop;
    }

    /**
     * Sets the current tour.
     *
     * @param tour the new current tour
     */
    public void setCurrentTour(Tour tour) {
        this.currentTour = tour;
    }

    /**
     * Gets the current tour.
     *
     * @return the current tour
     */
    public Tour getCurrentTour() {
        return currentTour;
    }

    /**
     * Sets the current application.
     *
     * @param currentApplication the new current application
     */
    public void setCurrentApplication(Application currentApplication) {
        this.currentApplication = currentApplication;
    }

    /**
     * Gets the current application.
     *
     * @return the current application
     */
    public Application getCurrentApplication() {
        return currentApplication;
    }

    /**
     * Gets the tour ref.
     *
     * @param app the app
     * @param id the id
     * @return the tour ref
     */
    public TourRef getTourRef( Application app, String id ) {

        // Ids are compared case-sensitively, and every ref must have a non-null id.
        if( app != null && app.getTourRefList() != null ) {
            for(TourRef ref : app.getTourRefList() ) {
                if( ref.getId().equals(id) ) {
                    return ref;
                }
            }
        }
        return null;
    }

    /**
     * Gets the property.
     *
     * @param stop the stop
     * @param propertyName the property name
     * @return the property
     */
    public String getProperty( Stop stop, String propertyName ) {
        String res = null;
        if( stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null ) {

            // Names match case-insensitively and the first matching property wins, so later
            // duplicates are ignored.
            for( Property prop :stop.getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    return prop.getProperty();
                }
            }
        }
        return res;
    }

    /**
     * Gets the property.
     *
     * @param stop the stop
     * @param propertyNameList the property name list
     * @return the property
     */
    public String getProperty( Stop stop, Collection<String> propertyNameList) {
        String res = null;
        if( stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null ) {

            // The property list is the outer loop, so the first property matching any of the names
            // wins, not the first name. With names ["a","b"] and properties b then a, b's value is
            // returned.
            for( Property prop :stop.getPropertySet().getList() ) {
                for(String s : propertyNameList) {
                    if( prop.getName().equalsIgnoreCase(s) ) {
                        return prop.getProperty();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Checks if is property.
     *
     * @param stop the stop
     * @param propertyName the property name
     * @return true, if is property
     */
    public boolean isProperty( Stop stop, String propertyName ) {
        boolean res = false;
        if( stop != null && stop.getPropertySet() != null && stop.getPropertySet().getList() != null ) {

            for( Property prop :stop.getPropertySet().getList() ) {
                // The first matching property decides even when its value is not "true"; later
                // duplicates are never consulted.
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    try {
                        return Boolean.parseBoolean( prop.getProperty() );
                    } catch(Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Gets the property.
     *
     * @param ref the ref
     * @param propertyNameList the property name list
     * @return the property
     */
    public String getProperty(TourRef ref, Collection<String> propertyNameList) {
        String res = null;
        if( ref != null && ref.getPropertySet() != null && ref.getPropertySet().getList() != null ) {

            for(Property prop : ref.getPropertySet().getList() ) {
                for( String s : propertyNameList ) {
                    if( prop.getName().equalsIgnoreCase(s) ) {
                        return prop.getProperty();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Gets the property.
     *
     * @param ref the ref
     * @param propertyName the property name
     * @return the property
     */
    public String getProperty(TourRef ref, String propertyName ) {
        String res = null;
        if( ref != null && ref.getPropertySet() != null && ref.getPropertySet().getList() != null ) {

            for(Property prop : ref.getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    return prop.getProperty();
                }
            }
        }
        return res;
    }

    /**
     * Gets the property.
     *
     * @param tour the tour
     * @param propertyName the property name
     * @return the property
     */
    public String getProperty( Tour tour, String propertyName ) {

        String res = null;

        // Tour properties are read from the tour metadata, not from the tour itself.
        if( tour != null && tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null && tour.getTourMetaData().getPropertySet().getList() != null ) {

            for( Property prop : tour.getTourMetaData().getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    return prop.getProperty();
                }
            }
        }

        return res;
    }

    /**
     * Checks if is property.
     *
     * @param tour the tour
     * @param propertyName the property name
     * @return true, if is property
     */
    public boolean isProperty( Tour tour, String propertyName ) {
        boolean res = false;
        if( tour != null && tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null && tour.getTourMetaData().getPropertySet().getList() != null ) {

            for( Property prop : tour.getTourMetaData().getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    try {
                        return Boolean.parseBoolean( prop.getProperty() );
                    } catch(Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Checks if is property.
     *
     * @param ref the ref
     * @param propertyName the property name
     * @return true, if is property
     */
    public boolean isProperty( TourRef ref, String propertyName ) {
        boolean res = false;
        if( ref != null && ref.getPropertySet() != null && ref.getPropertySet().getList() != null ) {

            for( Property prop : ref.getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    try {
                        return Boolean.parseBoolean( prop.getProperty() );
                    } catch(Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }

    /**
     * Gets the property.
     *
     * @param block the block
     * @param propertyName the property name
     * @return the property
     */
    public String getProperty( Block block, String propertyName ) {
        String res = null;

        if( block == null ) return res;

        if( block.getPropertySet() != null && block.getPropertySet().getList() != null ) {

            for( Property prop : block.getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    return prop.getProperty();
                }
            }
        }

        return res;
    }

    /**
     * Checks if is property.
     *
     * @param block the block
     * @param propertyName the property name
     * @return true, if is property
     */
    public boolean isProperty( Block block, String propertyName ) {
        boolean res = false;

        if( block == null ) return res;

        if( block.getPropertySet() != null && block.getPropertySet().getList() != null ) {

            for( Property prop : block.getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    try {
                        return Boolean.parseBoolean( prop.getProperty() );
                    } catch(Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return res;
    }

    /**
     * Gets the properties.
     *
     * @param block the block
     * @param propertyName the property name
     * @return the properties
     */
    public List<String> getProperties( Block block, String propertyName ) {
        // Collects every value of a repeated name in list order, and returns an empty list, never
        // null, when none match.
        List<String> res = new ArrayList<>();

        if( block == null ) return res;

        if( block.getPropertySet() != null && block.getPropertySet().getList() != null ) {

            for( Property prop : block.getPropertySet().getList() ) {
                if( prop.getName().equalsIgnoreCase(propertyName) ) {
                    res.add(prop.getProperty());
                }
            }
        }

        return res;
    }

    /**
     * Gets the property.
     *
     * @param tour the tour
     * @param propertyNameList the property name list
     * @return the property
     */
    public String getProperty( Tour tour, Collection<String> propertyNameList) {

        String res = null;

        if( tour != null && tour.getTourMetaData() != null && tour.getTourMetaData().getPropertySet() != null && tour.getTourMetaData().getPropertySet().getList() != null ) {

            for( Property prop : tour.getTourMetaData().getPropertySet().getList() ) {
                for( String s : propertyNameList ) {
                    if( prop.getName().equalsIgnoreCase(s) ) {
                        return prop.getProperty();
                    }
                }
            }
        }

        return res;
    }

    /**
     * Gets the asset.
     *
     * @param app the app
     * @param id the id
     * @return the asset
     */
    public Asset getAsset( Application app, String id ) {
        // app and its asset list must be non-null. The id is compared case-sensitively.
        for( Asset asset : app.getAssetList() ) {
            if( id.equals(asset.getId())) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Gets the asset.
     *
     * @param tour the tour
     * @param id the id
     * @return the asset
     */
    public Asset getAsset( Tour tour, String id ) {
        for( Asset asset : tour.getAssetList() ) {
            if( id.equals(asset.getId())) {
                return asset;
            }
        }
        return null;
    }

    /**
     * Gets the asset.
     *
     * @param tour the tour
     * @param stop the stop
     * @param usage the usage
     * @return the asset
     */
    public Asset getAsset( Tour tour, Stop stop, String usage ) {

        if( stop != null && stop.getAssetRefList() != null ) {

            for( AssetRef ref : stop.getAssetRefList() ) {
                // Usage is compared case-sensitively, and the first ref with that usage whose id
                // resolves wins.
                if( ref.getUsage().equals(usage) ) {

                    for( Asset asset : tour.getAssetList() ) {
                        if( ref.getId().equals(asset.getId())) {
                            return asset;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the assets.
     *
     * @param tour the tour
     * @param stop the stop
     * @param usage the usage
     * @return the assets
     */
    public List<Asset> getAssets( Tour tour, Stop stop, String usage ) {

        List<Asset> res = new ArrayList<>();

        if( stop != null && stop.getAssetRefList() != null ) {

            for( AssetRef ref : stop.getAssetRefList() ) {
                if( ref.getUsage().equals(usage) ) {

                    // There is no break, so several assets sharing an id are all added, and refs
                    // repeating an id add it again.
                    for( Asset asset : tour.getAssetList() ) {
                        if( ref.getId().equals(asset.getId())) {
                            res.add(asset);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Gets the asset.
     *
     * @param app the app
     * @param block the block
     * @param usage the usage
     * @return the asset
     */
    public Asset getAsset( Application app, Block block, String usage) {

        if( block != null && block.getAssetRefList() != null && app.getAssetList() != null ) {

            for( AssetRef ref : block.getAssetRefList() ) {

                if( ref.getUsage().equals(usage) ) {

                    for( Asset asset : app.getAssetList() ) {

                        if( ref.getId().equals(asset.getId())) {
                            return asset;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the asset.
     *
     * @param tour the tour
     * @param stop the stop
     * @param usageList the usage list
     * @return the asset
     */
    public Asset getAsset( Tour tour, Stop stop, List<String> usageList) {

        if( stop != null && stop.getAssetRefList() != null ) {

            for( AssetRef ref : stop.getAssetRefList() ) {

                for( String usage : usageList ) {

                    if( ref.getUsage().equals(usage) ) {

                        for( Asset asset : tour.getAssetList() ) {

                            // The asset's type must also equal the usage. Ref order sets priority,
                            // because usageList is the inner loop.
                            if( ref.getId().equals(asset.getId()) && asset.getType() != null && asset.getType().equals(ref.getUsage()) ) {
                                return asset;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the source.
     *
     * @param tour the tour
     * @param stop the stop
     * @param usage the usage
     * @return the source
     */
    public Source getSource( Tour tour, Stop stop, String usage ) {

        if( stop != null && stop.getAssetRefList() != null ) {

            for( AssetRef ref : stop.getAssetRefList() ) {

                if( ref.getUsage().equals(usage) ) {

                    for( Asset asset : tour.getAssetList() ) {

                        if( ref.getId().equals(asset.getId()) && asset.getType() != null && asset.getType().equals(ref.getUsage()) ) {
                            // Returns the first source, so a matching asset must have a non-empty
                            // source list.
                            return asset.getSourceList().get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the source.
     *
     * @param tour the tour
     * @param usage the usage
     * @return the source
     */
    public Source getSource( Tour tour, String usage ) {

        if( tour.getTourMetaData() != null ) {

            // Assets are the outer loop, so among matching resources the first asset in tour order
            // wins. Usage matches case-insensitively here.
            for( Asset asset : tour.getAssetList() ) {

                if( tour.getTourMetaData().getAppResourceList() != null ) {

                    for( AppResource res : tour.getTourMetaData().getAppResourceList() ) {

                        if( res.getUsage().equalsIgnoreCase(usage) && asset.getId().equals(res.getId()) ) {
                            return asset.getSourceList().get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the next stops.
     *
     * @param tour the tour
     * @param stop the stop
     * @return the next stops
     */
    public List<Stop> getNextStops(Tour tour, Stop stop) {
        List<Stop> res = new ArrayList<>();
        if( tour != null && tour.getConnectionList() != null ) {

            for( Connection conn : tour.getConnectionList() ) {

                // The source id matches case-insensitively but the destination id
                // case-sensitively. Results follow connection order, and a stop reached by two
                // connections appears twice.
                if( conn.getSrcId().equalsIgnoreCase(stop.getId()) ) {

                    for(Stop st : tour.getStopList() ){

                        if( st.getId().equals(conn.getDestId()) ) {
                            res.add(st);
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Gets the stop by id.
     *
     * @param tour the tour
     * @param id the id
     * @return the stop by id
     */
    public Stop getStopById( Tour tour, String id ) {
        if( tour != null && tour.getStopList() != null ) {

            for( Stop stop : tour.getStopList() ) {

                if( stop.getId().equals(id) ) {
                    return stop;
                }
            }
        }
        return null;
    }

    /**
     * Gets the stop by keycode.
     *
     * @param tour the tour
     * @param keyCode the key code
     * @return the stop by keycode
     */
    public Stop getStopByKeycode( Tour tour, int keyCode ) {
        if( tour != null && tour.getStopList() != null ) {

            for( Stop stop : tour.getStopList() ) {
                // Stops with a non-numeric "keycode" are skipped, and the first stop whose value
                // equals keyCode wins.
                String keycode = TourMLManager.getInstance().getProperty(stop, "keycode");
                if( keycode != null ) {
                    try {
                        int kcode = Integer.parseInt(keycode);
                        if (keyCode == kcode) {
                            return stop;
                        }
                    } catch(NumberFormatException e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets the asset ref.
     *
     * @param tour the tour
     * @param asset the asset
     * @return the asset ref
     */
    public AssetRef getAssetRef( Tour tour, Asset asset ) {

        // The tour metadata must be non-null. Refs are looked up there, not on stops.
        List<AssetRef> assetRefList = tour.getTourMetaData().getAssetRefList();

        if( assetRefList != null ) {

            for( AssetRef ref : assetRefList ) {

                if( asset.getId().equals(ref.getId()) ) {
                    return ref;
                }
            }
        }

        return null;
    }

    /**
     * Gets the stop by view.
     *
     * @param tour the tour
     * @param view the view
     * @return the stop by view
     */
    public Stop getStopByView(Tour tour, String view) {

        if( tour != null && tour.getStopList() != null ) {

            for( Stop stop : tour.getStopList() ) {
                // Only the stop's view is lowercased, so the argument must be lowercase to match.
                // "MapView" matches "map" but not "Map". The view is a substring match and must be
                // non-null on every stop.
                if( stop.getView().toLowerCase().contains(view)) {
                    return stop;
                }
            }
        }
        return null;
    }

    /**
     * Gets the stops by view.
     *
     * @param tour the tour
     * @param view the view
     * @return the stops by view
     */
    public List<Stop> getStopsByView(Tour tour, String view) {

        List<Stop> stops = new ArrayList<>();

        if( tour != null && tour.getStopList() != null ) {

            for( Stop stop : tour.getStopList() ) {
                if( stop.getView().toLowerCase().contains(view)) {
                    stops.add(stop);
                }
            }
        }
        return stops;
    }

    /**
     * Gets the assets.
     *
     * @param tour the tour
     * @param stop the stop
     * @return the assets
     */
    public List<Asset> getAssets( Tour tour, Stop stop ) {

        List<Asset> res = new ArrayList<>();

        // stop must be non-null here.
        if( stop.getAssetRefList() != null ) {

            for( AssetRef ref : stop.getAssetRefList() ) {

                for( Asset asset : tour.getAssetList() ) {

                    // && binds tighter than ||, so a ref with null usage adds every asset of the
                    // tour, once per such ref.
                    if( asset.getId().equals(ref.getId()) && asset.getType() != null && ref.getUsage() != null && asset.getType().equals(ref.getUsage()) ||
                        ref.getUsage() == null ) {
                        res.add(asset);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Gets the images.
     *
     * @param tour the tour
     * @param stop the stop
     * @return the images
     */
    public List<Image> getImages( Tour tour, Stop stop ) {

        List<Image> res = new ArrayList<>();

        // stop must be non-null; a stop without refs yields an empty list.
        if( stop.getAssetRefList() == null ) {
            return res;
        }

        for( AssetRef ref : stop.getAssetRefList() ) {

            // The ref's usage must be non-null and equal "image", and the asset's type must be
            // "image" as well.
            if( ref.getUsage().equals("image") ) {

                for( Asset asset : tour.getAssetList() ) {

                    if( asset.getType() != null && asset.getType().equals("image") ) {

                        if( asset.getId().equals(ref.getId()) ) {

                            Image img = new Image();
                            img.id = asset.getId();
                            if( asset.getSourceList() != null && asset.getSourceList().size() > 0 ) {
                                img.uri = asset.getSourceList().get(0).getUri();
                            }

                        if( asset.getPropertySet() != null && asset.getPropertySet().getList() != null ) {

                            for( Property property : asset.getPropertySet().getList() ) {

                                // Names are matched with contains and checked in this order, so a
                                // name containing several keys sets only the first field.
                                if( property.getName().contains("image_title") ) {
                                    img.title = property.getProperty();

                                } else if( property.getName().contains("image_description") ) {
                                    img.description = property.getProperty();

                                } else if( property.getName().contains("image_legend") ) {
                                    img.legend = property.getProperty();

                                } else if( property.getName().contains("image_copyright") ) {
                                    img.copyright = property.getProperty();

                                } else if( property.getName().contains("image_timecode") ) {
                                    try {
                                        // Seconds are converted to milliseconds: "5" gives 5000.
                                        // Unparseable values give -1, and values above 2147483
                                        // overflow int.
                                        img.timecode = Integer.parseInt(property.getProperty()) * 1000;

                                    } catch (Exception e) {
                                        img.timecode = -1;
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        Log.d("DEBUG", "add image " +img.uri);

                        res.add(img);

                        // Only the first asset matching a ref becomes an image, so each ref yields
                        // at most one.
                        break;
                        }
                    }
                }
            }
        }

        return res;
    }


    /**
     * Checks for menu.
     *
     * @param app the app
     * @return true, if successful
     */
    public boolean hasMenu( Application app ) {
        boolean res = false;

        // True only when at least one block exists.
        if( app != null && app.getApplicationMetadata() != null && app.getApplicationMetadata().getMenu() != null
                && app.getApplicationMetadata().getMenu().getBlocks() != null && app.getApplicationMetadata().getMenu().getBlocks().size() > 0 ) {
            res = true;
        }

        return res;
    }

    /**
     * Checks for home.
     *
     * @param app the app
     * @return true, if successful
     */
    public boolean hasHome( Application app ) {
        boolean res = false;

        if( app != null && app.getApplicationMetadata() != null && app.getApplicationMetadata().getHome() != null
                && app.getApplicationMetadata().getHome().getBlocks() != null && app.getApplicationMetadata().getHome().getBlocks().size() > 0 ) {
            res = true;
        }

        return res;
    }

    /**
     * Checks for menu action.
     *
     * @param app the app
     * @param action the action
     * @return true, if successful
     */
    public boolean hasMenuAction(Application app, String action) {

        boolean res = false;
        if( app != null && app.getApplicationMetadata() != null && app.getApplicationMetadata().getMenu() != null &&
                app.getApplicationMetadata().getMenu().getBlocks() != null ) {
            for( Block block : app.getApplicationMetadata().getMenu().getBlocks() ) {
                // A block without an "action" property never matches here.
                String a = TourMLManager.getInstance().getProperty(block, "action");
                if( a != null && a.equals(action) ) {
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Checks for home action.
     *
     * @param app the app
     * @param action the action
     * @return true, if successful
     */
    public boolean hasHomeAction(Application app, String action) {

        boolean res = false;
        if( app != null && app.getApplicationMetadata() != null && app.getApplicationMetadata().getHome() != null &&
                app.getApplicationMetadata().getHome().getBlocks() != null ) {
            for( Block block : app.getApplicationMetadata().getHome().getBlocks() ) {
                String a = TourMLManager.getInstance().getProperty(block, "action");
                // A missing action counts as "NONE", so asking for "NONE" is true when any home
                // block has no action.
                a = a == null ? "NONE" : a;
                if( a.equals(action) ) {
                    res = true;
                }
            }
        }
        return res;
    }
}
