package com.aldenor.orpheodroidui.stop;


import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.testing.AppFixture;

import org.simpleframework.xml.core.Persister;

/** TourML a test adds to a stop of the current tour, parsed as the tour is (simple-xml). */
public final class StopProps {

    /** The TourML namespace declaration, for the root element of a parsed piece. */
    public static final String NS = " xmlns:tourml=\"http://tapintomuseums.org/TourML\" ";

    private StopProps() {
    }

    public static Stop stop(String id) {
        return TourMLManager.getInstance().getStopById(TourMLManager.getInstance().getCurrentTour(), id);
    }

    /** The property, put first so that it wins the first-match lookups (getProperty, isProperty). */
    public static void put(String stopId, String name, String value) {
        stop(stopId).getPropertySet().getList().add(0, AppFixture.property(name, value));
    }

    /** A reference to an asset of the tour, with that usage. */
    public static void ref(String stopId, String assetId, String usage) {
        stop(stopId).getAssetRefList().add(parse(AssetRef.class,
                "<tourml:AssetRef" + NS + "tourml:id=\"" + assetId + "\" tourml:usage=\"" + usage + "\"/>"));
    }

    public static <T> T parse(Class<T> type, String xml) {
        try {
            return new Persister().read(type, xml);
        } catch (Exception e) {
            throw new AssertionError(xml, e);
        }
    }
}
