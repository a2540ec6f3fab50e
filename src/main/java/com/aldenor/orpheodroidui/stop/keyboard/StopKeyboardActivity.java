package com.aldenor.orpheodroidui.stop.keyboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivityCallback;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.StopIntentFactory;

import java.util.List;

/**
 * Keypad stop (view "Poi KEYBOARD", through R.array.custom_stop_view_names): the keypad fragment
 * over the whole tour; a typed keycode opens its stop.
 */
public class StopKeyboardActivity extends StopActivity implements IMenuActivityCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stop_poi_keyboard);

        FrameLayout frame = (FrameLayout) findViewById(R.id.stop_poi_keyboard_frame_layout);

        // Add the keyboard fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment class name comes from a string resource, so the keyboard implementation is
        // chosen through resources.
        Fragment fragment = Fragment.instantiate(this, getResources()
                .getString(R.string.fragment_keyboard));
        // The retained fragment keeps its instance across activity recreation.
        fragment.setRetainInstance(true);
        ft.add(frame.getId(), fragment, "StopKeyboardFragment_" + fragment.getTag());
        ft.commit();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    // IMenuActivityCallback: the hosted menu fragment opens stops here (StopIntentFactory, as the
    // tour menu does); this screen has one page and no popup fragments.

    @Override
    public boolean openStop(Tour tour, Stop stop) {
        Intent intent = stop == null ? null : StopIntentFactory.createStopActivityIntent(this, stop);
        if (intent == null) {
            return false;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public boolean openStop(int keycode) {
        return openStop(mTour, TourMLManager.getInstance().getStopByKeycode(mTour, keycode));
    }

    @Override
    public boolean openStop(String tourId, String stopId) {
        return openStop(mTour, TourMLManager.getInstance().getStopById(mTour, stopId));
    }

    @Override
    public List<String> getStopsAlreadyPlayed() {
        return OrpheoApplication.mStopIdsAlreadyPlayed;
    }

    @Override
    public void closeLastPopUpFragment() {
    }

    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        return true;
    }
}
