/*
 * Runs a low-latency Bluetooth LE scan as a bound Android service and turns each advertisement
 * into broadcasts: beacon sightings, site enter and exit, and zone enter and leave events. Each
 * scan result is read for a serial number in the device name, a battery level in battery service
 * data and an iBeacon frame. iBeacons are matched against the configured beacons and passed to
 * Triggering, and its actions are delayed by a Timer before checkAndSendTrigger walks the zone
 * parent tree. Clients bind, call setData, then startScan. The scan callback, a watcher thread and
 * the Timer thread share lastTimeBleInConfScanned, enterSiteTriggered and currentZone.
 */
package com.aldenor.blesdk.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.google.gson.Gson;
import com.aldenor.blesdk.BleScan;
import com.aldenor.blesdk.model.Beacon;
import com.aldenor.blesdk.model.BeaconBattery;
import com.aldenor.blesdk.model.BeaconConfig;
import com.aldenor.blesdk.model.BeaconSerialNumber;
import com.aldenor.blesdk.model.Trigger;
import com.aldenor.blesdk.model.Zone;
import com.aldenor.blesdk.model.scan.ScanTrigger;
import com.aldenor.blesdk.triggering.Triggering;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BleScanService extends Service {

    private Logger LOG = LoggerFactory.getLogger(BleScanService.class);

    /**
	 * CONSTANT
	 */
	private static final ParcelUuid BATTERY_SERVICE_UUID = ParcelUuid
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");

	/**
	 * Set by startScan and told about start errors and success, the scan timeout, and destruction
	 * of the service.
	 */
	private BleScanServiceCallBack callBack;

	/**
	 * When timeout pass, send the INTENT EXITING SITE
	 */
	private int timeoutSiteExit = 60 * 1000 * 60;

    // After this delay without a known beacon, the callback is told the scan timed out
	private int timeoutRestartScan = 2 * 60 * 1000;

    /**
     * General service
     */
    private SharedPreferences mPrefs;
    /**
     * Obtained in startScan; onDestroy only stops the scan when it is non-null and has an LE
     * scanner.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;

    /**
     * General Data
     */
    private HashMap<String, Integer> batteryLevels;
    /**
     * Serial numbers seen since the last setData, keyed by device address; written only when a
     * persisted entry for the address exists and its value changed, and read to add the serial
     * extra to sighting broadcasts.
     */
    private HashMap<String, Integer> serialNumbers;
    private List<Zone> zones;
    private List<Beacon> beacons;
    /**
     * Keyed by device address and persisted as JSON; entries are created when an iBeacon from the
     * address matches a configured beacon, and battery levels are stored only for addresses that
     * already have an entry.
     */
    private HashMap<String, BeaconBattery> beaconBatteries;
    /**
     * Same keying and persistence as beaconBatteries, but holding serial numbers linked to beacon
     * ids.
     */
    private HashMap<String, BeaconSerialNumber> beaconSerialNumbers;
    /**
     * Nibble-to-character table used by bytesToHex, upper case.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * 10 s is both the watcher thread's sleep and the minimum gap between matches that causes the
     * last-scan time to be written to preferences.
     */
    private final int PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED = 10 * 1000;
    /**
     * The comparison is strict, so a result at exactly -99 dBm is dropped along with anything
     * weaker.
     */
    private final int MIN_RSSI_THRESOLD_FOR_PROCESS = -99;

    /**
     * Service binder
     */
    private final IBinder binder = new ServiceBinder();

    /**
     * Epoch milliseconds of the latest match with a configured beacon, with 0 meaning none. It is
     * restored in onCreate and drives isInSite and isServiceInTimeOut.
     */
    private long lastTimeBleInConfScanned = 0;

    /**
     * True from the SITE_ENTER broadcast until the watcher sends SITE_EXIT. This pairs the two so
     * each is sent once per visit.
     */
    private boolean enterSiteTriggered = false;
    /**
     * One-shot guard so onScanServiceTimedOut fires once; nothing in this class sets it back to
     * false.
     */
    private boolean timeoutRestartScanCalled = false;

    /**
     * Loop condition of the watcher thread; cleared in onDestroy.
     */
    private boolean isThreadTimeoutBleScannedRunning = true;

    /**
     * Trigger
     */
    private int timeoutPingPong = 1000;
    /**
     * Built by setData; scan results cannot be processed before it exists.
     */
    private Triggering triggering;
    /**
     * Pending delayed delivery of the latest distinct trigger action. Scheduling a new one cancels
     * it, so of several distinct actions within timeoutPingPong only the last reaches
     * checkAndSendTrigger.
     */
    private Timer timerPingPong = null;
    /**
     * Zone id and action string of the last scheduled action; a repeat of the same pair neither
     * reschedules nor restarts the timer.
     */
    private String lastTriggerId = null;
    private String lastTriggerAction = null;
    /**
     * Innermost zone considered occupied: triggerIn sets it to the entered zone and triggerOut to
     * the parent of the left zone.
     */
    private Zone currentZone;
    /**
     * Passed unchanged to Triggering.processBeacon with every sighting.
     */
    private String currentTourId;
    /**
     * Log tracker
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "HH:mm:ss");

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cast this to ServiceBinder and call getService to reach setData, startScan and
        // the setters.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = getApplicationContext().getSharedPreferences(BleScan.SHARED_PREFS_FILE, Context.MODE_PRIVATE);
        // Restoring the persisted time lets isInSite stay true across a restart of the service; 0
        // when never stored.
        lastTimeBleInConfScanned = mPrefs.getLong(BleScan.LAST_TIME_BLE_SCANNED_KEY, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.debug("onDestroy()");
        // The watcher thread notices this only after its current sleep, so it can run up to 10 s
        // longer.
        isThreadTimeoutBleScannedRunning = false;
        if (mBluetoothAdapter != null && mBluetoothAdapter.getBluetoothLeScanner() != null){
            // The same callback object used in startScan must be passed for the stop to match that
            // scan.
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(mLeScanCallback);
        }
        if(callBack != null){
            callBack.onScanServiceDestroyed();
        }
    }

    public void setData(final List<Zone> zones, final List<Beacon> beacons, List<Trigger> triggers,
    		HashMap<String, BeaconBattery> beaconBatteries,
    		HashMap<String, BeaconSerialNumber> beaconSerialNumbers){

    	// Zone transitions start again from no zone, because the new zone list may not contain the
    	// old current zone.
    	currentZone = null;
    	
        // Session maps start empty, so serial and battery extras disappear from broadcasts until
        // values change again.
        batteryLevels = new HashMap<String, Integer>();
        serialNumbers = new HashMap<String, Integer>();
        this.zones = zones;
        this.beacons = beacons;
        this.beaconBatteries = beaconBatteries;
        this.beaconSerialNumbers = beaconSerialNumbers;

        // Inverts triggers into beacon id to ScanTrigger list. A trigger using beacons b1 and b2
        // gives {b1:[T], b2:[T]}, with one ScanTrigger object shared by both lists.
        HashMap<String, List<ScanTrigger>> scanTriggers = new HashMap<String, List<ScanTrigger>>();
        // Null triggers, or triggers without config beacons, just leave the index empty or
        // smaller.
        if(triggers != null) {
            for (Trigger trigger : triggers) {
                if(trigger.getConfigBeacons() != null) {
                    ScanTrigger st = new ScanTrigger(trigger, beacons);
                    for (BeaconConfig bc : trigger.getConfigBeacons()) {
                        List<ScanTrigger> s = new ArrayList<ScanTrigger>();
                        // Reuses the existing list for a beacon id so several triggers on one
                        // beacon accumulate; a beacon listed twice in one trigger adds the same
                        // object twice.
                        if (scanTriggers.containsKey(bc.getIdBeacon())) {
                            s = scanTriggers.get(bc.getIdBeacon());
                        }
                        s.add(st);
                        scanTriggers.put(bc.getIdBeacon(), s);
                    }
                }
            }
        }

        triggering = new Triggering(this, zones, scanTriggers);
    }



    public boolean isInSite(){
        // With the default 60 min, a match 59 min ago gives true and one 61 min ago gives false;
        // never having matched always gives false.
        return (lastTimeBleInConfScanned != 0 && System.currentTimeMillis() - lastTimeBleInConfScanned < timeoutSiteExit);
    }

    public boolean isServiceInTimeOut(){
        // With the default 2 min, never having matched or a match at least 120000 ms ago counts as
        // timed out.
        return (lastTimeBleInConfScanned == 0 || System.currentTimeMillis() - lastTimeBleInConfScanned >= timeoutRestartScan);
    }

    /**
     * Read on every watcher pass, so a new value takes effect within about 10 s.
     */
    public void setTimeoutSiteExit(int milliSecond){
        this.timeoutSiteExit = milliSecond;
    }

    public void setTimeoutRestartScan(int milliSecond){
        this.timeoutRestartScan = milliSecond;
    }

    /**
     * Used as the Timer delay for each newly scheduled trigger action, so it applies to later
     * schedules only.
     */
    public void setTimeoutPingPong(int milliSecond){
    	this.timeoutPingPong = milliSecond;
    }
    
    public void setCurrentTourId(String currentTourId){
    	this.currentTourId = currentTourId;
    }
    
    /**
     * Returns false only when the manager or adapter is missing. Disabled Bluetooth reports an
     * error but returns true, and neither scanning nor the watcher starts.
     */
    public boolean startScan(final BleScanServiceCallBack sCallback) {
        callBack = sCallback;

        // Initializes Bluetooth adapter.
        if (mBluetoothManager == null) {
            // The manager is fetched once and cached for later calls; the adapter is read again
            // every time.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                callBack.onErrorStartScan("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            callBack.onErrorStartScan("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            callBack.onErrorStartScan("Bluetooth device is disabled.");
            return true;
        }

        LOG.info("BluetoothAdapter is enabled");

        // Passing null filters delivers every advertisement; filtering happens in the callback by
        // RSSI and content.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, mLeScanCallback);

        // Success is reported right after the scan request, before any result has arrived.
        callBack.onSuccessStartScan();

        // Periodically checks for site exit and scan timeout
        new Thread(new Runnable() {
            // Watcher loop: every 10 s it checks for site exit and scan timeout, so both events
            // can lag by up to that period.
            public void run() {
                while (isThreadTimeoutBleScannedRunning) {
                    // Exit is sent only after an enter. The flag is cleared before broadcasting so
                    // the next pass does not repeat it.
                    if (!isInSite() && enterSiteTriggered) {
                        LOG.debug("Trigger Exite Site");
                        enterSiteTriggered = false;
                        Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_EXIT.toString());
                        sendBroadcast(intent);
                    }

                    // This uses the callback passed to this call and not the field, so a later
                    // startScan does not redirect this thread.
                    if(isServiceInTimeOut() && !timeoutRestartScanCalled) {
                        timeoutRestartScanCalled = true;
                        sCallback.onScanServiceTimedOut();
                    }

                    try {
                        Thread.sleep(PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        return true;
    }

    private ScanCallback mLeScanCallback =
            new ScanCallback() {

                @Override
                public void onScanResult(int callbackType, ScanResult result) {

                    // Runs for each advertisement. It needs setData first, since it reads the
                    // maps, beacons and triggering.
                    BluetoothDevice device = result.getDevice();
                    ScanRecord scanRecord = result.getScanRecord();
                    int rssi = result.getRssi();

                    if(rssi > MIN_RSSI_THRESOLD_FOR_PROCESS){
                        String address = result.getDevice().getAddress();
                        LOG.debug("Beacon detected : address = " + address + " / rssi = " + rssi);
                        /**
                         * Serial number
                         */
                        try {
                            // The serial number is the third '-'-separated part of the advertised
                            // name, so a name like "X-Y-1234" gives 1234. Null names, fewer parts
                            // or a non-numeric part throw and are swallowed below.
                            int serialNumber = Integer.parseInt(device.getName().split(Pattern
                                    .quote("-"))[2]);
                            BeaconSerialNumber beaconSerialNumber = new BeaconSerialNumber();
                            // Only addresses already linked to a beacon by an earlier iBeacon
                            // match get their serial number recorded.
                            if (beaconSerialNumbers.containsKey(address)) {
                                beaconSerialNumber = beaconSerialNumbers.get(address);
                                // Comparing the boxed value with the int unboxes it, so only a
                                // real change of value rewrites the map.
                                if (beaconSerialNumber.getSerialNumber() == null
                                        || beaconSerialNumber.getSerialNumber() != serialNumber) {
                                    beaconSerialNumber.setSerialNumber(serialNumber);
                                    serialNumbers.put(address, serialNumber);
                                    // The whole map is serialised and committed synchronously
                                    // inside the lock, so the stored JSON matches the map at that
                                    // moment.
                                    synchronized (beaconSerialNumbers) {
                                        beaconSerialNumbers.put(address, beaconSerialNumber);
                                        mPrefs.edit()
                                                .putString(BleScan.BEACON_SERIAL_NUMBERS_SHARED_KEY,
                                                        new Gson().toJson(beaconSerialNumbers))
                                                .commit();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // device name without a numeric serial part is ignored
                        }

                        /**
                         * Battery
                         */
                        byte[] batteryLevelArray = scanRecord
                                .getServiceData(BATTERY_SERVICE_UUID);
                        if (batteryLevelArray != null && batteryLevelArray.length > 0) {
                            // The level is the first byte of battery service data, cast from
                            // Java's signed byte.
                            int batteryLevel = (int) batteryLevelArray[0];
                            BeaconBattery beaconBattery = new BeaconBattery();
                            if (beaconBatteries.containsKey(address)) {
                                beaconBattery = beaconBatteries.get(address);
                                if (beaconBattery.getBatteryLevel() == null
                                        || beaconBattery.getBatteryLevel() != batteryLevel) {
                                    beaconBattery.setBatteryLevel(batteryLevel);
                                    batteryLevels.put(address, batteryLevel);
                                    synchronized (beaconBatteries) {
                                        beaconBatteries.put(address, beaconBattery);
                                        // Map JSON and its timestamp are written in two separate
                                        // commits.
                                        mPrefs.edit()
                                                .putString(BleScan.BEACON_BATTERIES_SHARED_KEY,
                                                        new Gson().toJson(beaconBatteries))
                                                .commit();
                                        mPrefs.edit()
                                                .putLong(BleScan.BEACON_BATTERIES_TIMESTAMP_SHARED_KEY,
                                                        System.currentTimeMillis()).commit();
                                    }
                                }
                            }
                        }

                        /**
                         * Ibeacon
                         */
                        final byte[] bytes = result.getScanRecord().getBytes();
                        // Searches for the iBeacon prefix 0x02 0x15 at offsets 4 to 7 by trying
                        // startByte 2 to 5; the bound keeps startByte+3 inside the array.
                        int startByte = 2;
                        boolean patternFound = false;
                        while (bytes != null && startByte <= 5 && startByte + 3 < bytes.length) {
                            if (((int) bytes[startByte + 2] & 0xff) == 0x02
                                    && ((int) bytes[startByte + 3] & 0xff) == 0x15) {
                                // iBeacon prefix found
                                patternFound = true;
                                break;
                            }
                            startByte++;
                        }
                        // The frame needs 24 bytes from startByte: prefix area, 16 UUID bytes,
                        // then 2 for major and 2 for minor, ending at startByte+23.
                        if (patternFound && bytes.length >= startByte + 24) {

                            // proximity UUID
                            byte[] uuidBytes = new byte[16];
                            System.arraycopy(bytes, startByte + 4, uuidBytes, 0,
                                    16);
                            String hexString = bytesToHex(uuidBytes);
                            // Formats 32 upper-case hex digits into the 8-4-4-4-12 UUID layout;
                            // configured UUIDs are compared ignoring case.
                            final String uuid = hexString.substring(0, 8) + "-"
                                    + hexString.substring(8, 12) + "-"
                                    + hexString.substring(12, 16) + "-"
                                    + hexString.substring(16, 20) + "-"
                                    + hexString.substring(20, 32);

                            // major
                            final int major = (bytes[startByte + 20] & 0xff) * 0x100
                                    + (bytes[startByte + 21] & 0xff);
                            // minor
                            final int minor = (bytes[startByte + 22] & 0xff) * 0x100
                                    + (bytes[startByte + 23] & 0xff);

                            String tempIdBeacon = null;
                            // No break: every configured beacon with this UUID, major and minor
                            // runs the block, and the last one's id is kept.
                            for (Beacon beacon : beacons) {
                                if (beacon.getMajor() == major
                                        && beacon.getMinor() == minor
                                        && beacon.getUuid().equalsIgnoreCase(
                                        uuid)) {
                                    tempIdBeacon = beacon.getId();

                                    long now = System.currentTimeMillis();
                                    // The check uses the in-memory time, which changes on every
                                    // match. So the preference is written on the first match or
                                    // after a gap of more than 10 s between matches.
                                    if (now - lastTimeBleInConfScanned > PERIOD_CHECK_TIMEOUT_LAST_BLE_SCANNED
                                            || lastTimeBleInConfScanned == 0) {
                                        mPrefs.edit()
                                                .putLong(
                                                        BleScan.LAST_TIME_BLE_SCANNED_KEY,
                                                        now)
                                                .commit();
                                    }
                                    lastTimeBleInConfScanned = now;

                                    // Creating or updating these entries links the address to a
                                    // beacon id. The serial and battery steps above need such an
                                    // entry before they record anything.
                                    BeaconBattery beaconBattery = new BeaconBattery();
                                    if (beaconBatteries.containsKey(address)) {
                                        beaconBattery = beaconBatteries
                                                .get(address);
                                    }
                                    beaconBattery.setBeaconId(tempIdBeacon);
                                    synchronized (beaconBatteries) {
                                        beaconBatteries.put(address,
                                                beaconBattery);
                                    }

                                    BeaconSerialNumber beaconSerialNumber = new BeaconSerialNumber();
                                    if (beaconSerialNumbers.containsKey(address)) {
                                        beaconSerialNumber = beaconSerialNumbers
                                                .get(address);
                                    }
                                    beaconSerialNumber
                                            .setBeaconId(tempIdBeacon);
                                    synchronized (beaconSerialNumbers) {
                                        beaconSerialNumbers.put(address,
                                                beaconSerialNumber);
                                    }

                                    // The first match after start or after a site exit broadcasts
                                    // SITE_ENTER once.
                                    if(!enterSiteTriggered){
                                    	LOG.debug("Trigger Enter Site");
                                    	Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                                        intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.SITE_ENTER.toString());
                                        sendBroadcast(intent);
                                        enterSiteTriggered = true;
                                    }
                                }
                            }

                            // Beacons not in the configuration get an id built from their fields,
                            // e.g. "<uuid>-1-2" for major 1, minor 2.
                            String id = tempIdBeacon;
                            if (id == null) {
                                id = uuid + "-" + major + "-" + minor;
                            }

                            // Every parsed iBeacon is broadcast, configured or not, as long as it
                            // passed the RSSI check.
                            Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ID, id);
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_UUID, uuid);
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_RSSI, rssi);
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MAJOR, major);
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_MINOR, minor);
                            intent.putExtra(BleScan.INTENT_EXTRA_BEACON_ADDRESS, address);
                            // Extras appear only when the value was recorded in this session, i.e.
                            // after a change seen since setData.
                            if (serialNumbers.containsKey((address))) {
                                intent.putExtra(BleScan.INTENT_EXTRA_BEACON_SERIAL_NUMBER,
                                        serialNumbers.get(address));
                            }
                            if (batteryLevels.containsKey((address))) {
                                intent.putExtra(BleScan.INTENT_EXTRA_BEACON_BATTERY_LEVEL,
                                        batteryLevels.get(address));
                            }

                            intent.putExtra(
                                    BleScan.INTENT_EXTRA_DEBUG_MESSAGE, simpleDateFormat
                                            .format(new Date(System
                                                    .currentTimeMillis()))
                                            + " => "
                                            + major
                                            + "-"
                                            + minor + " | " + rssi);

                            sendBroadcast(intent);

                            // Triggering gets the raw advertisement bytes along with id, RSSI and
                            // tour id; a null or empty result schedules nothing.
                            List<Triggering.TriggerAction> actions = triggering
                                    .processBeacon(id, rssi, result.getScanRecord()
                                            .getBytes(), currentTourId);

                            if (actions != null && actions.size() > 0) {
                                for (final Triggering.TriggerAction action : actions) {
                                    // An action is scheduled only if its zone id or action differs
                                    // from the last one scheduled.
                                    if (lastTriggerId == null
                                            || !lastTriggerId
                                            .equals(action.zoneId)
                                            || lastTriggerAction == null
                                            || !lastTriggerAction.equals(action.action.toString())) {
                                        lastTriggerId = action.zoneId;
                                        lastTriggerAction = action.action.toString();

                                        // Cancelling the pending timer drops its action, which
                                        // gives the ping-pong debounce.
                                        if (timerPingPong != null) {
                                            timerPingPong.cancel();
                                            timerPingPong.purge();
                                        }
                                        timerPingPong = new Timer();
                                        timerPingPong.schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                // Runs on the Timer thread, not the scan callback
                                                // thread, so zone state is touched from both.
                                                checkAndSendTrigger(action);
                                                timerPingPong = null;
                                            }
                                        }, timeoutPingPong);
                                    }
                                }
                            }
                        }
                    }
                }
            };
    
    /**
     * Moves the zone state to match a debounced action. For ENTERING_AREA it leaves zones from
     * currentZone up to the shared ancestor, then enters from below that ancestor down to the
     * target, outermost first. With R>A>A1 and R>B, being in A1 and entering B sends out A1, out
     * A, in B.
     */
    private void checkAndSendTrigger(Triggering.TriggerAction action){
    	if(action != null &&
            action.zoneId != null &&
            action.action != null){
    		
    		Zone subArea = getZone(action.zoneId);
    		// Nearest zone on both ancestor chains, including the zones themselves; null when they
    		// share none or either is null.
    		Zone commonZone = getCommonZone(subArea, currentZone);
        	
    		if(action.action.equals(BleScan.ACTION.ENTERING_AREA)) {
                //Sortir
    			if(commonZone == null) {
    				// With no shared ancestor, every zone from the current one up to its root is
    				// left.
    				String id = currentZone != null ? currentZone.getId() : null;
    				while(id != null) {
    					triggerOut(id);
    					// Reads the parent of the zone just left; the loop ends when the id has no
    					// parent.
    					id = getZone(id).getIdParent();
    				}
    			}else{
    				String id = currentZone != null ? currentZone.getId() : null;
    				// Stops before the shared ancestor, which stays occupied.
    				while(id != null && !id.equals(commonZone.getId())) {
    					triggerOut(id);
    					id = getZone(id).getIdParent();
    				}
    			}
                
                
                // Filled by inserting at the front while climbing from the target, so the list
                // runs outermost zone first.
                List<String> areaIdsToTrigger = new ArrayList<String>();
                
                //Entrer
    			if(commonZone == null){
                    Zone tempArea = subArea;
                    while(tempArea != null) {
                        areaIdsToTrigger.add(0, tempArea.getId());
                        tempArea = getZone(tempArea.getIdParent());
                    }
                }else{
                    Zone tempArea = subArea;
                    while(tempArea != null && !tempArea.getId().equals(commonZone.getId())) {
                        areaIdsToTrigger.add(0, tempArea.getId());
                        tempArea = getZone(tempArea.getIdParent());
                    }
                }

                for(String areaId : areaIdsToTrigger){
                	triggerIn(areaId);
                }
            }
    		
    		// Leaving only acts when the target shares an ancestor with currentZone. Being in A
    		// and leaving A1 gives the list [A1, A], so A1 and then A are left; leaving A1 while
    		// in A1 leaves just A1.
    		if(action.action.equals(BleScan.ACTION.LEAVING_AREA)) {
                //Sortir
                if(commonZone != null) {
                	List<String> areaIdsToTrigger = new ArrayList<String>();
                    Zone tempArea = subArea;
                    
                    // The shared ancestor goes in first and so ends up last, after the zones
                    // climbed from the target.
                    areaIdsToTrigger.add(commonZone.getId());
                    
                    while(tempArea != null && !tempArea.getId().equals(commonZone.getId())) {
                        areaIdsToTrigger.add(0, tempArea.getId());
                        tempArea = getZone(tempArea.getIdParent());
                    }

                    for(String areaId : areaIdsToTrigger){
                    	triggerOut(areaId);
                    }
                	
                }
    			
            }
    		
    	}
    }
    
    private void triggerIn(String id){
    	// The entered zone becomes current, so the next transition is worked out from it.
    	currentZone = getZone(id);
    	Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.ENTERING_AREA.toString());
		intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_NAME, currentZone.getTitle());
		intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, id);
		sendBroadcast(intent);
        LOG.debug("ACTION : " + BleScan.ACTION.ENTERING_AREA.toString() + " / ID : " + id);

        // Hands the zone id to triggering after the broadcast.
        triggering.setTriggersTriggeredForZoneId(id);
    }
    
    private void triggerOut(String id){
    	// After this block currentZone is the parent of the left zone, or null for a root or
    	// unknown id.
    	currentZone = getZone(id);
    	String name = "";
    	if(currentZone != null) {
    		name = currentZone.getTitle();
    		currentZone = getZone(currentZone.getIdParent()); 
    	}
    	// When the left zone has an empty title, its parent's title is used as the name, if a
    	// parent exists.
    	name = name.isEmpty() && currentZone != null ? currentZone.getTitle() : name;
    	
    	Intent intent = new Intent(BleScan.BROADCAST_ACTION_FILTER);
		intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ACTION, BleScan.ACTION.LEAVING_AREA.toString());
		intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_NAME, name);
		intent.putExtra(BleScan.INTENT_EXTRA_TRIGGER_ID, id);
		sendBroadcast(intent);
        LOG.debug("ACTION : " + BleScan.ACTION.LEAVING_AREA.toString() + " / ID : " + id);
        
        // Hands the zone id to triggering after the broadcast, as triggerIn does.
        triggering.clearTriggersTriggeredForZoneId(id);
    }
    
    private Zone getZone(String id){
    	// Linear search over zones; a null or unknown id gives null.
    	for(Zone a : zones){
    		if(a.getId().equals(id)){
    			return a;
    		}
    	}
    	return null;
    }
    
    private Zone getCommonZone(Zone a1, Zone a2){
        
        // Climbs a1's chain, and for each step climbs a2's whole chain, so the first hit is the
        // ancestor of a1 nearest to a1 that is also on a2's chain.
        Zone commonZone = a1;
        while(commonZone != null){
            Zone ref = a2;
            while(ref != null){
                if(commonZone.getId().equals(ref.getId())){
                	return commonZone;
                }
                ref = getZone(ref.getIdParent());
            }
            commonZone = getZone(commonZone.getIdParent());
        }
        return null;
    }

    /**
     * Utils
     */
    private static String bytesToHex(byte[] bytes) {
        // Each byte becomes two upper-case hex characters, high nibble first; 0x1F gives "1F".
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Null before any zone has been entered, after setData, or after leaving a root zone.
     */
    public String getCurrentZoneId(){
    	if(currentZone != null){
    		return currentZone.getId();
    	}
    	return null;
    }
    
    /**
     * Local binder that returns this service instance, so callers in the same process use it
     * directly.
     */
    public class ServiceBinder extends Binder {
        public BleScanService getService() {
            return BleScanService.this;
        }
    }
}
