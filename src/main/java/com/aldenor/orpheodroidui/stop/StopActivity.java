/*
 * Base activity for every stop screen. onCreate reads the current tour from TourMLManager, finds
 * the stop named by the launching intent's "stop" extra, marks it as current and sets the action
 * bar title. onCreate also registers receiverStop, which turns BROADCAST_ACTION_STOP broadcasts
 * into calls to resume, pause or finishActivity; onDestroy unregisters it. The
 * IMenuActivityCallback methods let menu fragments on a stop screen open other stops through
 * StopIntentFactory.
 */
package com.aldenor.orpheodroidui.stop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActivityCallback;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;

import java.util.List;

/**
 * Base abstract class for all types of stop.
 * This class provides common features to all type of stop.
 */
public abstract class StopActivity extends NavigationViewActivity implements IMenuActivityCallback {

    /**
     * Both are set in onCreate. mStop stays null when the id is not found in mTour, and then the
     * title block is skipped.
     */
    protected Tour mTour = null;
    protected Stop mStop = null;

    public static final String BROADCAST_ACTION_STOP = "BROADCAST_ACTION_STOP";
    public static final String BROADCAST_ACTION_STOP_RESUME
            = "BROADCAST_ACTION_STOP_RESUME";
    public static final String BROADCAST_ACTION_STOP_PAUSE
            = "BROADCAST_ACTION_STOP_PAUSE";
    public static final String BROADCAST_ACTION_STOP_FINISH
            = "BROADCAST_ACTION_STOP_FINISH";

    protected Popup popupNoHeadphoneDetected = null;

    /**
     * Called by receiverStop for the resume and pause flags; each subclass decides what they do.
     */
    abstract public void resume();
    abstract public void pause();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Broadcast receivers
        registerReceiver(receiverStop,
                new IntentFilter(BROADCAST_ACTION_STOP));

        mTour = TourMLManager.getInstance().getCurrentTour();
        // The launching intent must carry extras with a "stop" id, as StopIntentFactory sets for
        // most views.
        String stopId = getIntent().getExtras().getString("stop");
        mStop = TourMLManager.getInstance().getStopById(mTour, stopId);

        TourMLManager.getInstance().setCurrentStop(mStop);

        mActionBar.displayBack(true);

        // Action bar title
        if (mStop != null) {

            mActionBar.setTitle(mStop.getTitle());

            String keycode = null;
            boolean displayKeycode = false;
            //Action bar predefined property
            if (mStop.getPropertySet() != null &&
                    mStop.getPropertySet().getList() != null) {
                // If several properties match, the last one in the list wins, both for the keycode
                // and for the display flag.
                for (Property property : mStop.getPropertySet().getList()) {
                    if (property.getName().equalsIgnoreCase("keycode") ||
                            property.getName().equalsIgnoreCase("poi_keycode")) {
                        keycode = property.getProperty();
                    }
                    if (property.getName()
                            .equalsIgnoreCase("poi_display_keycode")) {
                        displayKeycode = Boolean.parseBoolean(property.getProperty());
                    }
                }
            }
            // Later rules override earlier ones. The title is the stop title by default, the bare
            // keycode if title_use_keycode_instead_of_title is set, and "keycode - title" if
            // title_display_keycode_before_title is set or poi_display_keycode is true. For
            // keycode 12 and title Hall with only the first resource set, the title is 12.
            if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)) {
                mActionBar.setTitle(keycode);
            }
            if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)) {
                mActionBar.setTitle(keycode + " - " + mStop.getTitle());
            }


            if (keycode != null && displayKeycode) {
                mActionBar.setTitle(keycode + " - " + mStop.getTitle());
            }

        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Each layout set by a stop screen must contain navigation_view and drawer_layout, because
        // the drawer is wired here after every inflation.
        initNavigationView(R.id.navigation_view, R.id.drawer_layout);
    }

    @Override
    public void onDestroy() {

        unregisterReceiver(receiverStop);

        super.onDestroy();
    }

    public void finishActivity() {
        finish();
    }

    // Broadcast receiver interested in receiving broadcast from activity
    // directly related to the current stop.
    private BroadcastReceiver receiverStop = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("DEBUG", "onReceive receiverStop StopActivity");

            // One broadcast may carry several flags; they run in the order resume, pause, finish.
            // A broadcast without extras does nothing.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.getBoolean(BROADCAST_ACTION_STOP_RESUME))
                    resume();
                if (extras.getBoolean(BROADCAST_ACTION_STOP_PAUSE))
                    pause();
                if (extras.getBoolean(BROADCAST_ACTION_STOP_FINISH)) {
                    finishActivity();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the same string as both the screen name and the class override each time the screen
        // comes back to the foreground.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this,getResources().getString(R.string.analytics_screen_poi),
                getResources().getString(R.string.analytics_screen_poi));
    }

    // IMenuActivityCallback: a menu fragment hosted by a stop screen (POI list, POI map, keypad)
    // opens stops here (StopIntentFactory, as the tour menu does); a stop screen has one page and
    // no popup fragments.

    @Override
    public boolean openStop(Tour tour, Stop stop) {
        // A null stop, or a view the factory does not map, returns false and starts nothing.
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
        // tourId is not used; the stop is looked up in the current mTour.
        return openStop(mTour, TourMLManager.getInstance().getStopById(mTour, stopId));
    }

    @Override
    public List<String> getStopsAlreadyPlayed() {
        // Returns the application's static list itself, so callers read and change the same list.
        return OrpheoApplication.mStopIdsAlreadyPlayed;
    }

    @Override
    public void closeLastPopUpFragment() {
    }

    /**
     * A stop screen has no fragment stack, so any fragment counts as current.
     */
    @Override
    public boolean isCurrentFragment(Fragment fragment) {
        return true;
    }
}
