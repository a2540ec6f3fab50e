/*
 * Stand-in for GPXParser of android-gpx-parser (io.ticofab.androidgpxparser.parser), a library
 * that no package registry reachable by this project serves. Written from this app's callers
 * only, not from the library's source.
 *
 * What it does: reads a GPX document with the platform XmlPullParser and returns its way points,
 * the <wpt lat=".." lon=".."> elements directly under <gpx>, in file order. Routes and tracks
 * (<rte>, <trk>) and every child element of a way point are skipped.
 */
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

public class GPXParser {

    private static final String TAG_GPX = "gpx";
    private static final String TAG_WAY_POINT = "wpt";
    private static final String ATTRIBUTE_LATITUDE = "lat";
    private static final String ATTRIBUTE_LONGITUDE = "lon";

    /**
     * Parses the whole stream and closes it.
     *
     * @throws XmlPullParserException when the document is not well-formed XML, its root is not
     *                                <gpx>, or a way point lacks a numeric lat or lon
     * @throws IOException            when the stream is null or cannot be read
     */
    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        if (in == null) {
            throw new IOException("No GPX input");
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespaces on, so getName gives the local name whatever prefix the file uses
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            parser.nextTag();
            if (!TAG_GPX.equals(parser.getName())) {
                throw new XmlPullParserException("Root element is <" + parser.getName() + ">, not <gpx>", parser, null);
            }
            return readGpx(parser);
        } finally {
            in.close();
        }
    }

    private Gpx readGpx(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<WayPoint> wayPoints = new ArrayList<>();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Document ends inside <gpx>", parser, null);
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (TAG_WAY_POINT.equals(parser.getName())) {
                wayPoints.add(readWayPoint(parser));
            } else {
                skip(parser);
            }
        }
        return new Gpx(wayPoints);
    }

    private WayPoint readWayPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        Double latitude = readDegrees(parser, ATTRIBUTE_LATITUDE);
        Double longitude = readDegrees(parser, ATTRIBUTE_LONGITUDE);
        skip(parser);
        return new WayPoint(latitude, longitude);
    }

    private Double readDegrees(XmlPullParser parser, String attribute) throws XmlPullParserException {
        String value = parser.getAttributeValue(null, attribute);
        if (value == null) {
            throw new XmlPullParserException("<wpt> without " + attribute, parser, null);
        }
        try {
            return Double.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("<wpt> " + attribute + " is not a number: " + value, parser, e);
        }
    }

    /**
     * Moves past the end of the element whose start tag the parser is on.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Document ends inside <" + parser.getName() + ">", parser, null);
                default:
                    break;
            }
        }
    }
}
