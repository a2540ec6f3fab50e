/*
 * Drives Bluetooth beacon scanning through a bound BleScanService and relays that service's
 * results to the caller's callback. startScan checks the Bluetooth permissions, registers
 * accelerometer and magnetometer listeners and binds the service; once connected, the service
 * receives the stored timeouts, zone/beacon/trigger lists, battery and serial maps and tour id,
 * and only then is told to start scanning. Battery levels and serial numbers are loaded from
 * SharedPreferences at construction and posted to the server by periodic sender threads; a failed
 * post sets a flag so that the next Wi-Fi CONNECTED broadcast retries it. A Bluetooth STATE_OFF
 * stops a running scan and the next STATE_ON restarts it, and a service timeout re-enables the
 * adapter and uses the same restart flag. Sensor readings keep the static heading and horizontal
 * flag current.
 */
package com.aldenor.blesdk;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.aldenor.blesdk.client.APIClient;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconBattery;
import com.aldenor.blesdk.model.BeaconSerialNumber;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.service.BleScanService;
import com.aldenor.blesdk.service.BleScanServiceCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleScan implements SensorEventListener {

    /**
     * Name of the private SharedPreferences file that holds the battery and serial maps as JSON
     * strings.
     */
    public static final String SHARED_PREFS_FILE = "sharedPref.db";
    public static final String LAST_TIME_BLE_SCANNED_KEY = "last_time_ble_scanned";
    public static final String BEACON_BATTERIES_SHARED_KEY = "beacon_batteries";
    /**
     * Read in the constructor and compared with BATTERY_LEVELS_SAMPLE_EXPIRATION to decide whether
     * the stored battery JSON is still usable.
     */
    public static final String BEACON_BATTERIES_TIMESTAMP_SHARED_KEY = "beacon_batteries_timestamp";
    public static final String BEACON_SERIAL_NUMBERS_SHARED_KEY = "beacon_serial_numbers";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every delegating method
     * checks it for null and otherwise falls back to a default or to the cached field.
     */
    private BleScanService bleScanService;


    public static String BROADCAST_ACTION_FILTER = "LeScanService";

    public static String INTENT_EXTRA_BEACON_ADDRESS = "INTENT_EXTRA_BEACON_ADDRESS";
    public static String INTENT_EXTRA_BEACON_RSSI = "INTENT_EXTRA_BEACON_RSSI";
    public static String INTENT_EXTRA_BEACON_ID = "INTENT_EXTRA_BEACON_ID";
    public static String INTENT_EXTRA_BEACON_UUID = "INTENT_EXTRA_BEACON_UUID";
    public static String INTENT_EXTRA_BEACON_MAJOR = "INTENT_EXTRA_BEACON_MAJOR";
    public static String INTENT_EXTRA_BEACON_MINOR = "INTENT_EXTRA_BEACON_MINOR";
    public static String INTENT_EXTRA_BEACON_BATTERY_LEVEL = "INTENT_EXTRA_BEACON_BATTERY_LEVEL";
    public static String INTENT_EXTRA_BEACON_SERIAL_NUMBER = "INTENT_EXTRA_BEACON_SERIAL_NUMBER";

    public static String INTENT_EXTRA_DEBUG_MESSAGE = "INTENT_EXTRA_DEBUG_MESSAGE";

    public static String INTENT_EXTRA_TRIGGER_ID = "INTENT_EXTRA_TRIGGER_ID";
    public static String INTENT_EXTRA_TRIGGER_NAME = "INTENT_EXTRA_TRIGGER_NAME";
    public static String INTENT_EXTRA_TRIGGER_ACTION = "INTENT_EXTRA_TRIGGER_ACTION";

    private Logger LOG = LoggerFactory.getLogger(BleScan.class);

    public enum ACTION {
        ENTERING_AREA, LEAVING_AREA, SITE_EXIT, SITE_ENTER
    }

    private Context mContext;
    private List<Zone> mZones;
    private List<Trigger> mTriggers;
    private List<Beacon> mBeacons;
    /**
     * Timeouts are kept here as well as in the service, so that a service connecting later still
     * receives the latest values.
     */
    private int timeoutSiteExit;
    private int timeoutPingPong;
    private int timeoutRestartScan;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;

    /**
     * Latest raw sensor samples; the orientation is computed only after each sensor has delivered
     * at least one reading.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;

    /**
     * A 3x3 rotation matrix, filled by getRotationMatrix, and the azimuth, pitch and roll in
     * radians, filled by getOrientation.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];

    /**
     * Cached so that onServiceConnected can pass it to a service that binds after setCurrentTourId
     * was called.
     */
    private String currentTourId = null;

    /**
     * Set when STATE_OFF stops a running scan or when the service times out; the next STATE_ON
     * clears it and calls startScan again.
     */
    private boolean restartNeeded = false;
    /**
     * True from startScan until stopScan, so a Bluetooth toggle restarts only a running scan.
     */
    private boolean scanning = false;
    /**
     * Both maps are handed to the service through setData and serve as the lock objects of the
     * sender threads; the constructor may replace them with maps parsed by Gson before any thread
     * starts.
     */
    private HashMap<String, BeaconBattery> mBeaconBatteries = new HashMap<String, BeaconBattery>();
    private HashMap<String, BeaconSerialNumber> mBeaconSerialNumbers = new HashMap<String, BeaconSerialNumber>();

    private boolean isThreadSendBatteryLevelsRunning = true;
    /**
     * The loop compares this field with its own thread, so a thread started by a later startScan
     * makes the previous loop exit after its current sleep.
     */
    private volatile Thread mSenderThreadBatteryLevels;
    /**
     * Sleep interval in milliseconds between sends; 0 means startScan creates no battery sender
     * thread.
     */
    private int periodSendBatteryLevels = 0;
    /**
     * Set when a post fails and consumed by receiverWifi, which retries once at the next Wi-Fi
     * connection.
     */
    private boolean forceSendBatteryLevelsOnceInternetIsUp = false;

    private boolean isThreadSendSerialNumbersRunning = true;
    private volatile Thread mSenderThreadSerialNumber;
    private int periodSendSerialNumbers = 0;
    private boolean forceSendSerialNnumbersOnceInternetIsUp = false;

    private SharedPreferences mPrefs;

    // Stored battery levels older than 48 hours are discarded
    public static final int BATTERY_LEVELS_SAMPLE_EXPIRATION = 48 * 3600000;

    private BleScanServiceCallBack mCallBack;

    /**
     * Static, so any class can read the heading; it holds the negated azimuth, which lies in
     * (-360, 0].
     */
    public static float mCurrentDegree = 0;
    public static boolean isHorizontal = false;

    /**
     * Passes null lists and zero timeouts and periods, so no sender threads run and the service
     * receives null data until the setters supply lists.
     */
    public BleScan(Context context) {
        this(context, null, null, null, 0, 0, 0, 0, 0);
    }

    /**
     * Registers the Bluetooth and Wi-Fi receivers right away rather than in startScan, so adapter
     * and network changes are seen even before the first startScan or after stopScan.
     */
    public BleScan(Context pContext, List<Zone> pZones, List<Trigger> pTriggers, List<Beacon> pBeacons, int pTimeOutSiteExit, int pTimeoutPingPong, int pTimeoutRestartScan, int pPeriodSendBatteryLevels, int pPeriodSendSerialNumbers) {
        mContext = pContext;

        mZones = pZones;
        mTriggers = pTriggers;
        mBeacons = pBeacons;

        timeoutSiteExit = pTimeOutSiteExit;
        timeoutPingPong = pTimeoutPingPong;
        timeoutRestartScan = pTimeoutRestartScan;

        periodSendBatteryLevels = pPeriodSendBatteryLevels;
        periodSendSerialNumbers = pPeriodSendSerialNumbers;

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(receiverBluetooth, filter);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mContext.registerReceiver(receiverWifi, filter);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        mPrefs = mContext.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);

        String batteryJson = mPrefs.getString(BEACON_BATTERIES_SHARED_KEY, null);
        // When no timestamp is stored, the default equals the expiration itself, so the data loads
        // only if the clock reads under 345,600,000 ms; otherwise it is cleared.
        long batteryTimestamp = mPrefs.getLong(BEACON_BATTERIES_TIMESTAMP_SHARED_KEY, BATTERY_LEVELS_SAMPLE_EXPIRATION);
        if(batteryJson!=null) {
            // Example: a sample saved 10 hours ago gives 36,000,000 < 172,800,000 and is loaded;
            // one saved 50 hours ago gives 180,000,000 and is cleared.
            if((System.currentTimeMillis()-batteryTimestamp)<BATTERY_LEVELS_SAMPLE_EXPIRATION) {
                java.lang.reflect.Type typeBatteries = new TypeToken<HashMap<String, BeaconBattery>>() {}.getType();
                mBeaconBatteries = new Gson().fromJson(batteryJson, typeBatteries);
            } else {
                // Clears the in-memory map and also removes the stored JSON, so the expired sample
                // is not read again on the next construction.
                clearBatteryLevels();
            }
        }

        // Serial numbers have no expiration; whatever JSON is stored gets loaded.
        String serialJson = mPrefs.getString(BEACON_SERIAL_NUMBERS_SHARED_KEY, null);
        if(serialJson!=null) {
            java.lang.reflect.Type typeSerials = new TypeToken<HashMap<String, BeaconSerialNumber>>() {}.getType();
            mBeaconSerialNumbers = new Gson().fromJson(serialJson, typeSerials);
        }
    }

    /**
     * The scan itself starts only when onServiceConnected runs, because bindService returns before
     * the connection exists. The sender threads start whether or not the permissions were granted.
     */
    public void startScan(BleScanServiceCallBack callBack) {
        LOG.info("startScan()");
        mCallBack = callBack;
        scanning = true;

        PackageManager pm = mContext.getPackageManager();
        // Permission status is looked up for this application's own package name through
        // PackageManager.
        int bleStatus = pm.checkPermission(android.Manifest.permission.BLUETOOTH, mContext.getPackageName());
        int adminStatus = pm.checkPermission(android.Manifest.permission.BLUETOOTH_ADMIN, mContext.getPackageName());

        if(bleStatus==PackageManager.PERMISSION_GRANTED && adminStatus==PackageManager.PERMISSION_GRANTED) {
            LOG.info("Register accelerometer/magnetometer listeners");
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);

            LOG.info("Bind service");
            Intent i = new Intent(this.mContext, BleScanService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; myConnection receives the
            // binder asynchronously.
            mContext.bindService(i, myConnection, Context.BIND_AUTO_CREATE);
        } else {
            if(mCallBack != null) {
                mCallBack.onErrorStartScan("Error BLUETOOTH and BLUETOOTH_ADMIN permissions required");
            }
        }

        // Each call creates a new thread and overwrites mSenderThreadBatteryLevels, so an older
        // loop stops at its next check.
        if(periodSendBatteryLevels!=0) {
            isThreadSendBatteryLevelsRunning = true;
            // Create Thread to send all beacon battery levels to the server
            mSenderThreadBatteryLevels = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked only after each sleep. A stop during the sleep still
                    // lets one more send run before the loop exits, and so does a new start,
                    // whose thread replaces this one.
                    while(isThreadSendBatteryLevelsRunning && mSenderThreadBatteryLevels == Thread.currentThread()) {
                        try {
                            // Sleeping before the first send delays it by one full period; an
                            // interrupt is caught and the loop keeps going.
                            Thread.sleep(periodSendBatteryLevels);
                            synchronized (mBeaconBatteries) {
                                sendBatteryLevels();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mSenderThreadBatteryLevels.start();
        }

        // Same scheme as the battery thread, with its own flag, period and thread reference.
        if(periodSendSerialNumbers!=0) {
            isThreadSendSerialNumbersRunning = true;
            mSenderThreadSerialNumber = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(isThreadSendSerialNumbersRunning && mSenderThreadSerialNumber == Thread.currentThread()) {
                        try {
                            Thread.sleep(periodSendSerialNumbers);
                            synchronized (mBeaconSerialNumbers) {
                                sendSerialNumbers();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mSenderThreadSerialNumber.start();
        }
    }

    /**
     * Each step is wrapped so a failure does not block the rest; unbindService throws when the
     * connection was never bound, for example after the permission error. The sender threads are
     * not interrupted and exit only after their current sleep.
     */
    public void stopScan() {
        LOG.info("stopScan()");

        try {
            LOG.debug("Unbind service...");
            // Unbinding does not trigger onServiceDisconnected, which Android calls only when the
            // connection is lost, so bleScanService keeps its reference afterwards.
            mContext.unbindService(myConnection);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            LOG.debug("Unregister listeners...");
            mSensorManager.unregisterListener(this, mAccelerometer);
            mSensorManager.unregisterListener(this, mMagnetometer);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        isThreadSendSerialNumbersRunning = false;
        isThreadSendBatteryLevelsRunning = false;
        scanning = false;
        // Cleared so that a Bluetooth STATE_ON arriving after an explicit stop does not restart
        // the scan.
        restartNeeded = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor == mAccelerometer) {
            System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
            mLastAccelerometerSet = true;
        } else if (event.sensor == mMagnetometer) {
            System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
            mLastMagnetometerSet = true;
        }

        if (mLastAccelerometerSet && mLastMagnetometerSet) {
            SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            SensorManager.getOrientation(mR, mOrientation);
            // Adding 360 before the modulo maps negative radians into [0, 360): -pi/2 gives -90 +
            // 360 = 270, and pi/2 gives 450 % 360 = 90.
            float azimuthInDegrees = (float) (Math.toDegrees(mOrientation[0]) + 360) % 360;

            mCurrentDegree = azimuthInDegrees;
            mCurrentDegree = -mCurrentDegree;

            // mOrientation[1] is the pitch in radians; below 1 rad (about 57 degrees) counts as
            // horizontal, so a device lying flat (0) is horizontal and one standing upright (about
            // -1.57) is not.
            if(Math.abs(mOrientation[1])<1) {
                isHorizontal = true;
            } else {
                isHorizontal = false;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Updates a bound service immediately and keeps the value for the next connection.
     */
    public void setTimeOutSiteExit(int timeout) {
        if(bleScanService!=null) {
            bleScanService.setTimeoutSiteExit(timeout);
        }
        timeoutSiteExit = timeout;
    }

    public void setTimeoutRestartScan(int timeout) {
        if(bleScanService!=null) {
            bleScanService.setTimeoutRestartScan(timeout);
        }
        timeoutRestartScan = timeout;
    }

    /**
     * Returns false while no service is bound.
     */
    public boolean isInSite() {
        if(bleScanService!=null) {
            return bleScanService.isInSite();
        } else {
            return false;
        }
    }

    public void setCurrentTourId(String pId) {
        currentTourId = pId;
        if(bleScanService!=null) {
            bleScanService.setCurrentTourId(pId);
        }
    }

    public String getCurrentZoneId() {
        if(bleScanService!=null) {
            return bleScanService.getCurrentZoneId();
        } else {
            return null;
        }
    }

    public boolean isServiceInTimeOut() {
        return bleScanService != null && bleScanService.isServiceInTimeOut();
    }

    /**
     * setData takes all five collections at once, so changing any one list resends the current
     * values of all of them.
     */
    public void setZones(List<Zone> mZones) {
        this.mZones = mZones;
        if(bleScanService!=null) {
            bleScanService.setData(this.mZones, this.mBeacons, this.mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
        }
    }

    public void setTriggers(List<Trigger> mTriggers) {
        this.mTriggers = mTriggers;
        if(bleScanService!=null) {
            bleScanService.setData(this.mZones, this.mBeacons, this.mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
        }
    }

    public void setBeacons(List<Beacon> mBeacons) {
        this.mBeacons = mBeacons;
        if(bleScanService!=null) {
            bleScanService.setData(this.mZones, this.mBeacons, this.mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
        }
    }

    /**
     * The order in onServiceConnected matters: timeouts, data and tour id reach the service before
     * its startScan runs, so scanning never starts unconfigured.
     */
    private ServiceConnection myConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.info("Ble Scan Service is now connected");
            // The cast only works for a service running in this process that returns a
            // BleScanService.ServiceBinder from onBind.
            bleScanService = ((BleScanService.ServiceBinder) service).getService();
            bleScanService.setTimeoutSiteExit(timeoutSiteExit);
            bleScanService.setTimeoutRestartScan(timeoutRestartScan);
            bleScanService.setTimeoutPingPong(timeoutPingPong);
            bleScanService.setData(mZones, mBeacons, mTriggers, mBeaconBatteries, mBeaconSerialNumbers);
            bleScanService.setCurrentTourId(currentTourId);
            bleScanService.startScan(new BleScanServiceCallBack() {
                @Override
                public void onSuccessStartScan() {
                    LOG.info("Scan successfully started");
                    if(mCallBack != null) {
                        mCallBack.onSuccessStartScan();
                    }
                }

                @Override
                public void onErrorStartScan(String erroMsg) {
                    LOG.error("Unable to start scan : "+erroMsg);
                    // Stops the scan first, which unbinds and stops the sender threads, before the
                    // caller hears about the error.
                    stopScan();
                    if(mCallBack != null) {
                        mCallBack.onErrorStartScan(erroMsg);
                    }
                }

                @Override
                public void onScanServiceDestroyed() {
                    LOG.debug("Scan service destroyed");
                    if(mCallBack != null) {
                        mCallBack.onScanServiceDestroyed();
                    }
                }

                @Override
                public void onScanServiceTimedOut() {
                    LOG.debug("Service Scan Timeout !");
                    LOG.debug("Toogle bluetooth state, service will automatically restart when bluetooth adapter state = STATE_ON");
                    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    LOG.debug("Enable bluetooth...");
                    mBluetoothAdapter.enable();
                    restartNeeded = true;
                    if(mCallBack != null) {
                        mCallBack.onScanServiceTimedOut();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LOG.warn("Service has been disconnected");
            bleScanService = null;
        }
    };

    private final BroadcastReceiver receiverBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing state extra yields BluetoothAdapter.ERROR, which matches neither case
                // and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LOG.debug("Bluetooth adapter state change : STATE_OFF");
                        // Only a running scan is stopped and restarted. restartNeeded is set after
                        // stopScan, which clears it, so the next STATE_ON triggers a rebind.
                        if(scanning) {
                            stopScan();
                            restartNeeded = true;
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LOG.debug("Bluetooth adapter state change : STATE_ON");
                        if(restartNeeded) {
                            restartNeeded = false;
                            // Passing null overwrites mCallBack, so after this restart no caller
                            // callback runs until startScan is called again with one.
                            startScan(null);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Retries only on a Wi-Fi connection reaching CONNECTED; other network types and states do
     * nothing. Each flag is cleared before its send, so one failure causes at most one retry here.
     */
    private BroadcastReceiver receiverWifi = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if(networkInfo != null) {
                if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if(networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        if (forceSendBatteryLevelsOnceInternetIsUp) {
                            forceSendBatteryLevelsOnceInternetIsUp = false;
                            sendBatteryLevels();
                        }
                        if(forceSendSerialNnumbersOnceInternetIsUp) {
                            forceSendSerialNnumbersOnceInternetIsUp = false;
                            sendSerialNumbers();
                        }
                    }
                }
            }
        }
    };

    /**
     * Called by the sender thread while it holds the map's lock, and also by receiverWifi. Nothing
     * is posted when no entry has a battery level.
     */
    private void sendBatteryLevels() {
        LOG.debug("Send beacon battery levels");
        List<BeaconBattery> batteries = getNoEmptyBatteryLevels();
        if(batteries.size()>0) {
            APIClient.getInstance(mContext).postBeaconBatteries(batteries, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    LOG.debug("Success, clear Battery Levels...");
                    // Success clears the whole map and its stored copy, including entries that
                    // were left out for having no battery level.
                    clearBatteryLevels();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LOG.debug("postBeaconBatteries ERROR");
                    // The retry waits for receiverWifi; the periodic thread also tries again on
                    // its next cycle.
                    forceSendBatteryLevelsOnceInternetIsUp = true;
                }
            });
        }
    }

    private void sendSerialNumbers() {
        LOG.debug("Send beacon serial numbers");
        List<BeaconSerialNumber> serialNumbers = getNoEmptySerialNumbers();
        if(serialNumbers.size()>0) {
            APIClient.getInstance(mContext).postBeaconSerialNumbers(serialNumbers, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    LOG.debug("Success, clear Serial Numbers...");
                    clearSerialNumbers();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LOG.debug("postBeaconSerialNumbers ERROR");
                    forceSendSerialNnumbersOnceInternetIsUp = true;
                }
            });
        }
    }

    /**
     * Builds a new list of the map's values whose battery level is non-null; an empty map gives an
     * empty list.
     */
    public List<BeaconBattery> getNoEmptyBatteryLevels() {
        List<BeaconBattery> batteries = new ArrayList<>();
        for (Map.Entry<String, BeaconBattery> entry : mBeaconBatteries.entrySet()) {
            if(entry.getValue().getBatteryLevel() != null) {
                batteries.add(entry.getValue());
            }
        }
        return batteries;
    }

    /**
     * Same filtering for serial numbers: only values with a non-null serial number are returned.
     */
    public List<BeaconSerialNumber> getNoEmptySerialNumbers() {
        List<BeaconSerialNumber> serials = new ArrayList<>();
        for (Map.Entry<String, BeaconSerialNumber> entry : mBeaconSerialNumbers.entrySet()) {
            if(entry.getValue().getSerialNumber() != null) {
                serials.add(entry.getValue());
            }
        }
        return serials;
    }

    public void clearBatteryLevels() {
        mBeaconBatteries.clear();
        // Putting null removes the key, and commit writes synchronously, so the constructor will
        // find no stored battery JSON.
        mPrefs.edit().putString(BEACON_BATTERIES_SHARED_KEY, null).commit();
    }

    public void clearSerialNumbers() {
        mBeaconSerialNumbers.clear();
        mPrefs.edit().putString(BEACON_SERIAL_NUMBERS_SHARED_KEY, null).commit();
    }
}
