/*
 * Stand-in for the Ubudu indoor-location SDK (com.ubudu.indoorlocation), a beacon-device SDK that
 * no package registry reachable by this project serves (it came from the vendor's own repository).
 * Written from this app's callers only, not from the SDK's source. It scans nothing: it reports
 * only what a run or a test feeds to UbuduIndoorLocationManager (feedMap, feedPosition,
 * feedRangedBeacons).
 *
 * This file: the location manager. The tuning setters are kept and change nothing. start succeeds
 * at once. Once started, the feed methods deliver to the registered delegate and notifier on the
 * main thread (directly when fed from it); before start, and after a test reset, fed data is
 * dropped, as a stopped SDK reports nothing.
 */
package com.ubudu.indoorlocation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ubudu.beacon.ScanningStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UbuduIndoorLocationManager {

    private static final String TAG = "UbuduIndoorLocation";

    private volatile boolean started;
    private volatile UbuduIndoorLocationDelegate delegate;
    private volatile UbuduRangedBeaconsNotifier rangedBeaconsNotifier;
    private volatile UbuduMap map;
    private List<UbuduZone> lastZones = Collections.emptyList();

    private int attractorRssiDifferenceThreshold;
    private int attractorChecks;
    private int modeOfOperation;
    private ScanningStrategy beaconScanningStrategy;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    UbuduIndoorLocationManager() {
    }

    public void setAttractorRssiDifferenceThreshold(int threshold) {
        attractorRssiDifferenceThreshold = threshold;
    }

    public void setAttractorChecks(int checks) {
        attractorChecks = checks;
    }

    public void setModeOfOperation(int mode) {
        modeOfOperation = mode;
    }

    public void setBeaconScanningStrategy(ScanningStrategy strategy) {
        beaconScanningStrategy = strategy;
    }

    /** Replaces the delegate; null stops the location events. */
    public void setIndoorLocationDelegate(UbuduIndoorLocationDelegate delegate) {
        this.delegate = delegate;
    }

    /** Replaces the ranged-beacons listener; null stops those events. */
    public void setRangedBeaconsNotifier(UbuduRangedBeaconsNotifier notifier) {
        this.rangedBeaconsNotifier = notifier;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Starts at once and calls onSuccess on the calling thread.
     */
    public void start(UbuduStartCallback callback) {
        started = true;
        Log.i(TAG, "started (stand-in: reports only fed data)");
        callback.onSuccess();
    }

    /**
     * The map fed last, or null before any.
     */
    public UbuduMap getMap() {
        return map;
    }

    // ==========================================================================
    // FEED (runs and tests)
    // ==========================================================================

    /**
     * Makes map the map in use and tells the delegate (mapChanged).
     */
    public void feedMap(final UbuduMap map) {
        this.map = map;
        deliver(new Runnable() {
            @Override
            public void run() {
                UbuduIndoorLocationDelegate current = delegate;
                if (current != null) {
                    current.mapChanged(map.getId(), map.getFloorIndex());
                }
            }
        });
    }

    /**
     * A new user position at (x, y) in the map's cartesian coordinates (also its closest
     * navigable point). The delegate gets zonesChanged first when the zones there differ from
     * those at the previous position, then positionChanged.
     */
    public void feedPosition(double x, double y) {
        final UbuduPositionUpdate update = new UbuduPositionUpdate(new UbuduPoint(new UbuduCoordinates2D(x, y)));
        deliver(new Runnable() {
            @Override
            public void run() {
                UbuduIndoorLocationDelegate current = delegate;
                UbuduMap currentMap = map;
                List<UbuduZone> zones = currentMap != null
                        ? currentMap.getZonesForPosition(update.getClosestNavigablePoint().getCartesianCoordinates())
                        : Collections.<UbuduZone>emptyList();
                boolean zonesChanged = !zones.equals(lastZones);
                lastZones = zones;
                if (current == null) {
                    return;
                }
                if (zonesChanged) {
                    current.zonesChanged(new ArrayList<>(zones));
                }
                current.positionChanged(update);
            }
        });
    }

    /**
     * One batch of beacons in range: to the ranged-beacons notifier (didRangeBeacons), then to
     * the delegate (beaconsUpdated).
     */
    public void feedRangedBeacons(List<ILBeacon> beacons) {
        final List<ILBeacon> batch = new ArrayList<>(beacons);
        deliver(new Runnable() {
            @Override
            public void run() {
                UbuduRangedBeaconsNotifier notifier = rangedBeaconsNotifier;
                if (notifier != null) {
                    notifier.didRangeBeacons(batch);
                }
                UbuduIndoorLocationDelegate current = delegate;
                if (current != null) {
                    current.beaconsUpdated(batch);
                }
            }
        });
    }

    private void deliver(Runnable event) {
        if (!started) {
            Log.w(TAG, "not started: fed data dropped");
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            event.run();
        } else {
            mainHandler.post(event);
        }
    }
}
