/*
 * Keeps favourite stop ids grouped by tour id in one JSON string under "favorites" in the app's
 * private shared preferences, converted with Gson through Favorites. Every method reads and parses
 * the whole string, then checks, adds or removes, and writes the whole object back. Nothing is
 * cached, so each call sees the last committed state. Adding and removing also log a Firebase
 * Analytics event with the tour language and the stop title.
 */
package com.aldenor.orpheodroidui.presenters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.favorites.Favorites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FavoritePresenter {

    /**
     * Searches every tour's list, so a stop saved under any tour counts; no tour is taken as a
     * parameter. With nothing stored, Gson returns null for the null string and the answer is
     * false.
     */
    public boolean isStopAlreadyInFavorites(Context context, Stop stop){

        SharedPreferences prefs = context.getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        String json = prefs.getString("favorites", null);
        Gson gson = new Gson();

        Favorites favorites = gson.fromJson(json, Favorites.class);

        if(favorites == null) return false;

        for(Map.Entry<String, List<String>> favs : favorites.getStopsByTour().entrySet()) {
            List<String> stops = favs.getValue();
            // Tours whose list parsed as null are skipped.
            if (stops == null) continue;
            for (String poi : stops) {
                if (poi.equals(stop.getId())) return true;
            }
        }

        return false;

    }

    public void addStopToFavorites(Context context, Tour tour, Stop stop){

        SharedPreferences prefs = context.getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String json = prefs.getString("favorites", null);
        Gson gson = new Gson();
        Favorites favorites = gson.fromJson(json, Favorites.class);
        // First favourite ever: start from an empty map.
        if(favorites == null){
            favorites = new Favorites(new HashMap<String, List<String>>());
        }
        List<String> list = favorites.getStopsByTour().get(tour.getId());
        if(list == null) list = new ArrayList<>();

        // Ids are not checked for duplicates, so adding "s1" to ["s1"] gives ["s1","s1"].
        list.add(stop.getId());
        // The put is needed when the list was just created, because a new list is not yet in the
        // map.
        favorites.getStopsByTour().put(tour.getId(), list);
        editor.putString("favorites", gson.toJson(favorites) );

        // commit writes synchronously, so a check made right after this call already sees the
        // stop.
        editor.commit();

        Log.d("DEBUG", "Stop add to favorites");

        // Log Analytics Event
        Bundle bundle = new Bundle();
        // Bundle keys and the event name come from string resources.
        bundle.putString(context.getResources().getString(R.string.analytics_parameter_tour_locale), tour.getLang());
        bundle.putString(context.getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(context.getResources().getString(R.string.analytics_event_add_poi_to_favorites), bundle);

    }

    /**
     * Removes the stop id from every tour's list, not only from the given tour; the tour argument
     * feeds only the analytics event.
     */
    public void removeStopFromFavorites(Context context, Tour tour, Stop stop){

        SharedPreferences prefs = context.getSharedPreferences(OrpheoApplication.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String json = prefs.getString("favorites", null);
        Gson gson = new Gson();

        Favorites favorites = gson.fromJson(json, Favorites.class);

        // With nothing stored it returns early, so no event is logged.
        if(favorites == null) return;

        // Tours left without favorites are dropped through the iterator
        Iterator<Map.Entry<String, List<String>>> iterator = favorites.getStopsByTour().entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, List<String>> favs = iterator.next();
            List<String> stops = favs.getValue();
            if(stops == null) continue;
            // List.remove(Object) takes out the first matching id. For example, tour A ["s1","s2"]
            // becomes ["s2"] and is kept, while tour B ["s1"] becomes empty and its entry is
            // removed.
            stops.remove(stop.getId());
            if(stops.size() == 0) iterator.remove();
            else favs.setValue(stops);
        }

        // The whole object is written back and the event is logged even when no list contained the
        // stop.
        editor.putString("favorites", gson.toJson(favorites) );
        editor.commit();

        Log.d("DEBUG", "Stop removed from favorites");

        // Log Analytics Event
        Bundle bundle = new Bundle();
        bundle.putString(context.getResources().getString(R.string.analytics_parameter_tour_locale), tour.getLang());
        bundle.putString(context.getResources().getString(R.string.analytics_parameter_poi_title), stop.getGATitle());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        mFirebaseAnalytics.logEvent(context.getResources().getString(R.string.analytics_event_remove_poi_from_favorites), bundle);

    }

}
