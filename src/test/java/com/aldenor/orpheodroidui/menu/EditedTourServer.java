package com.aldenor.orpheodroidui.menu;

import com.aldenor.testing.ContentServerRule;

/**
 * The stand-in content server on a copy of the sample data whose tour demo-en has more TourML (stops, assets,
 * connections, tour properties) that a test needs; the shared sample data stays as it is.
 */
public class EditedTourServer extends ContentServerRule {

    /**
     * Adds these tour properties to the tour metadata and these elements at the end of the tour, then replaces
     * each text replacements[2i] with replacements[2i + 1].
     */
    public EditedTourServer(String tourMetadataProperties, String elements, String... replacements) {
        super("tours/demo-en.xml", tour -> {
            String xml = tour.replace("<tourml:Property tourml:name=\"tour_color\">",
                    tourMetadataProperties + "<tourml:Property tourml:name=\"tour_color\">")
                    .replace("</tourml:Tour>", elements + "</tourml:Tour>");
            for (int i = 0; i < replacements.length; i += 2) {
                if (!xml.contains(replacements[i])) {
                    throw new IllegalStateException("not in the tour: " + replacements[i]);
                }
                xml = xml.replace(replacements[i], replacements[i + 1]);
            }
            return xml;
        });
    }

    /** A Tab stop of this tab_type whose content is the stop contentId. */
    public static String tab(String id, String tabType, String contentId) {
        return "<tourml:Stop tourml:id=\"" + id + "\" tourml:view=\"Tab\"><tourml:Title>" + id + "</tourml:Title>"
                + "<tourml:PropertySet><tourml:Property tourml:name=\"tab_type\">" + tabType + "</tourml:Property>"
                + "</tourml:PropertySet></tourml:Stop>" + connection("tabs", id) + connection(id, contentId);
    }

    public static String connection(String from, String to) {
        return "<tourml:Connection tourml:srcId=\"" + from + "\" tourml:destId=\"" + to + "\"/>";
    }

    /** A marker asset placed by these properties (x/y or latitude/longitude), for the stop stopId. */
    public static String markerAsset(String id, String stopId, String... nameValues) {
        StringBuilder properties = new StringBuilder(property("poi_reference", stopId));
        for (int i = 0; i < nameValues.length; i += 2) {
            properties.append(property(nameValues[i], nameValues[i + 1]));
        }
        return "<tourml:Asset tourml:id=\"" + id + "\" tourml:type=\"marker\"><tourml:PropertySet>" + properties
                + "</tourml:PropertySet></tourml:Asset>";
    }

    public static String property(String name, String value) {
        return "<tourml:Property tourml:name=\"" + name + "\">" + value + "</tourml:Property>";
    }
}
