package com.aldenor.orpheodroidui.favorites;

import java.util.HashMap;
import java.util.List;

/**
 * Favorite stops, stored as JSON (Gson) under the "favorites" key of the shared preferences:
 * each tour id maps to the ids of its favorite stops. The map is changed in place by
 * FavoritePresenter before being written back.
 */
public class Favorites {

    private HashMap<String, List<String>> stopsByTour;

    public Favorites(HashMap<String, List<String>> stopsByTour) {
        this.stopsByTour = stopsByTour;
    }

    public HashMap<String, List<String>> getStopsByTour() {
        return stopsByTour;
    }
}
