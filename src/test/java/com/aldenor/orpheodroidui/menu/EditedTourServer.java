package com.aldenor.orpheodroidui.menu;

import com.aldenor.stubs.server.ContentServer;
import com.aldenor.testing.ContentServerRule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The stand-in content server on a copy of the sample data whose tour demo-en has more TourML (stops, assets,
 * connections, tour properties) that a test needs; the shared sample data stays as it is.
 */
public class EditedTourServer extends ContentServerRule {

    private final String tourMetadataProperties;
    private final String elements;
    private final String[] replacements;
    private Path copy;
    private ContentServer server;

    /**
     * Adds these tour properties to the tour metadata and these elements at the end of the tour, then replaces
     * each text replacements[2i] with replacements[2i + 1].
     */
    public EditedTourServer(String tourMetadataProperties, String elements, String... replacements) {
        this.tourMetadataProperties = tourMetadataProperties;
        this.elements = elements;
        this.replacements = replacements;
    }

    @Override
    protected void before() throws Throwable {
        copy = Files.createTempDirectory("edited-tour");
        Path data = Paths.get("stubs/server/data");
        try (Stream<Path> files = Files.walk(data)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(data.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path tour = copy.resolve("tours/demo-en.xml");
        String xml = new String(Files.readAllBytes(tour), StandardCharsets.UTF_8)
                .replace("<tourml:Property tourml:name=\"tour_color\">", tourMetadataProperties + "<tourml:Property tourml:name=\"tour_color\">")
                .replace("</tourml:Tour>", elements + "</tourml:Tour>");
        for (int i = 0; i < replacements.length; i += 2) {
            if (!xml.contains(replacements[i])) {
                throw new IllegalStateException("not in the tour: " + replacements[i]);
            }
            xml = xml.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(tour, xml.getBytes(StandardCharsets.UTF_8));
        server = new ContentServer(0, copy.toFile());
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
        try (Stream<Path> files = Files.walk(copy)) {
            files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // a temp folder left behind
        }
    }

    @Override
    public ContentServer server() {
        return server;
    }

    @Override
    public String base() {
        return server.getBaseUri();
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
