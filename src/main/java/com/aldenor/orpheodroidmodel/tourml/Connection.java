/*
 * Maps a Connection element with Simple XML as one edge from the Stop named by srcId to the Stop
 * named by destId.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Namespace;

/**
 * Part of Tour, an edge of the stop graph
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
public class Connection {

    /**
     * Both ends are required attributes; a Connection missing either one fails the parse of the
     * document.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String srcId;

    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute
    protected String destId;

    /**
     * Optional and kept as raw text, with no getter in this class.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @Attribute(required = false)
    protected String priority;

    /**
     * empty constructor
     */
    public Connection() {

    }

    public String getSrcId() {
        return srcId;
    }

    public String getDestId() {
        return destId;
    }
}
