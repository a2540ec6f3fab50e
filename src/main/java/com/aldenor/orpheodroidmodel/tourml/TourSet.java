/*
 * Maps a TourML TourSet root element, read with the Simple XML framework, to a list of TourMLRef
 * entries that getListTour returns unchanged.
 */
package com.aldenor.orpheodroidmodel.tourml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Root of a TourML tour set document
 *
 */
@Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
@Root(name = "TourSet")
public class TourSet {

    /**
     * Entries sit directly under TourSet with no wrapping element; when none appear the field
     * stays null rather than empty.
     */
    @Namespace(reference = "http://tapintomuseums.org/TourML", prefix = "tourml")
    @ElementList(inline = true, required = false, entry = "TourMLRef")
    private List<TourMLRef> listTour;

    /**
     * empty constructor
     */
    public TourSet() {

    }

    public List<TourMLRef> getListTour() {
        return listTour;
    }
}
