/*
 * Callback contract that menu fragments use to reach their host activity. Through it they get the
 * shared action bar, open stops by sensor value, by tour and stop ids or by objects, read the ids
 * of stops already played, close the last pop-up, and check whether they are the fragment shown.
 */
package com.aldenor.orpheodroidui.menu;

import android.support.v4.app.Fragment;

import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.navigation.OrpheoActionBar;

import java.util.List;

/**
 * Interface made to make fragment communicate with parent activity
 */

public interface IMenuActivityCallback {

    OrpheoActionBar getOrpheoActionBar();

    boolean openStop(int sensorValue);

    List<String> getStopsAlreadyPlayed();

    void closeLastPopUpFragment();

    boolean isCurrentFragment(Fragment fragment);

    boolean openStop(String tourId, String stopId);

    boolean openStop(Tour tour, Stop stop);
}
