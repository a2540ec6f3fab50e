/*
 * Abstract activity that turns position signals into trigger calls for its subclasses. The signals
 * are GPS fixes (real, forced from resources or replayed from a GPX track), raw BLE scan results,
 * zone events from a BLE SDK broadcast or the Ubudu indoor-location delegate, and native infrared
 * callbacks. initTriggers builds per-stop trigger lists from the tour's stop properties, and the
 * check methods then decide whether to call the abstract trigger methods, using radii, RSSI
 * thresholds with counters, and keycode chaining state kept in OrpheoApplication static fields.
 * onCreate enables each source from boolean resources and requests missing permissions,
 * onRequestPermissionsResult starts GPS or BLE once granted, onResume and onPause switch the GPS
 * rate, and onDestroy releases each source. Location and BLE readings are also rebroadcast as
 * intents.
 */
package com.aldenor.orpheodroidui.menu.trigger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.blesdk.BleScan;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanManager;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BleScanObserver;
import com.aldenor.orpheodroidcontroller.managers.bluetooth.BluetoothDisabledException;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.triggering.TriggerManager;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.OrpheoApplication;
import com.aldenor.orpheodroidui.Popup;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.menu.fragments.map.GPSPosition;
import com.aldenor.orpheodroidui.menu.trigger.api.BleTriggeringManager;
import com.aldenor.orpheodroidui.navigation.NavigationViewActivity;
import com.aldenor.orpheodroidutils.GPS;
import com.ubudu.indoorlocation.ILBeacon;
import com.ubudu.indoorlocation.UbuduIndoorLocationDelegate;
import com.ubudu.indoorlocation.UbuduIndoorLocationManager;
import com.ubudu.indoorlocation.UbuduIndoorLocationSDK;
import com.ubudu.indoorlocation.UbuduPositionUpdate;
import com.ubudu.indoorlocation.UbuduZone;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.WayPoint;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This Activity check GPS and BLE trigger
 * 
 */
public abstract class TriggerActivity extends NavigationViewActivity implements LocationListener, BleScanObserver {
	
	Logger LOG = LoggerFactory.getLogger(TriggerActivity.class);
	
	/**
	 * Request codes that let onRequestPermissionsResult tell which single-permission request a
	 * result belongs to; the values only need to differ from each other.
	 */
	private final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 654;
	private final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 655;
	private final int MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN = 656;
	
	/**
	 * GPS triggers built by initTriggers; until then the list is null and checkGPSTrigger returns
	 * without doing anything.
	 */
	protected List<GPSTrigger> mGPSTriggers;
	/**
	 * Zone triggers, looked up by zoneId in createAndTriggerBle when an SDK zone event arrives.
	 */
	protected List<BleSDKTrigger> mBleSDKTriggers;
	
	/**
	 * Raw-scan BLE triggers, one entry per MAC address, so a stop listing several addresses owns
	 * several entries that share the same stop.
	 */
	protected List<BleTrigger> mBleTriggers;
	/**
	 * Infrared triggers, matched on keycodeIR by the onNewIR callbacks.
	 */
	protected List<InfraredTrigger> mInfraredTriggers;
	
	/**
	 * Chaining overrides: each key is the last chained keycode played, and its value lists the
	 * keycodes allowed next. It is filled by initTriggers and read by checkGPSTrigger.
	 */
	protected Map<Integer, List<Integer>> mChainingNextAllowedKeycodes;

	private LocationManager mLocationManager;
	
	/**
	 * Keeps the GPS-disabled popup to at most one showing per activity instance.
	 */
	private boolean alertBoxGPSDisabledDisplayed = false;

	/**
	 * Set once high-accuracy updates have been requested. It gates the rate switches in onResume
	 * and onPause and stops receiverGPSStatus from requesting updates again.
	 */
	private boolean isGPSSet = false;

	/**
	 * Keeps the Bluetooth-disabled popup to at most one showing per activity instance.
	 */
	private boolean alertBoxBleDisabledDisplayed = false;

	/**
	 * Intent action and extra keys used by onLocationChanged and onScanResult when they
	 * rebroadcast readings to other components.
	 */
	public static String BROADCAST_ACTION_BLE = "ble_service";
	public static String BROADCAST_ACTION_LOCATION = "location_service";
	public static String BROADCAST_ACTION_BLE_RSSI = "ble_service_rssi";
	public static String BROADCAST_ACTION_BLE_MAC_ADDRESS = "ble_service_mac_address";
	public static String BROADCAST_ACTION_LOCATION_LATITUDE = "location_service_latitude";
	public static String BROADCAST_ACTION_LOCATION_LONGITUDE = "location_service_longitude";
	public static String BROADCAST_ACTION_LOCATION_ALTITUDE = "location_service_altitude";
	public static String BROADCAST_ACTION_LOCATION_ACCURACY = "location_service_accuracy";
	public static String BROADCAST_ACTION_LOCATION_PROVIDER = "location_service_provider";

	/**
	 * Non-null only when the fake GPX replay was started in onCreate; onDestroy cancels it.
	 */
	private SimulateOnLocationChangedGPX simulateOnLocationChangedGPXProcess;

	//For UbuduSDK
	private List<UbuduZone> lastZones = new ArrayList<UbuduZone>();
	/**
	 * Together with lastZones (the zones of the previous position update), this holds the zone
	 * most recently entered, so each zone fires ENTERING_AREA once per entry.
	 */
	private UbuduZone currentZone = null;
	/**
	 * Set only for ENTERING_AREA events in createAndTriggerBle. The name becomes the "previous
	 * area" analytics value of the next entry, and the id is the fallback in
	 * getLastTriggeredZoneId.
	 */
	private String lastTriggeredZoneId = null;
	private String lastTriggeredZoneName = null;

	@SuppressLint("ObsoleteSdkInt")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The provider-change receiver is registered before the permission check, so that
		// switching location on later can still start updates through receiverGPSStatus.
		if (getResources().getBoolean(R.bool.gps)) {

			registerReceiver(receiverGPSStatus, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

			// Without the permission, startGPS is deferred to onRequestPermissionsResult.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
			} else {
				startGPS();
			}

			// The GPX replay does not depend on the permission or the provider: it calls
			// onLocationChanged directly instead of going through LocationManager.
			if (getResources().getBoolean(R.bool.gps_force_use_fake_location_raw_gps)) {
				simulateOnLocationChangedGPXProcess = new SimulateOnLocationChangedGPX();
				simulateOnLocationChangedGPXProcess.execute();
			}

		}

		// The native library must load before startIRThread. If it is missing, the
		// UnsatisfiedLinkError is caught, infrared stays off and the rest of onCreate still runs.
		if (getResources().getBoolean(R.bool.neo_infrared)) {
			try {
				System.loadLibrary("infrared");
				startIRThread();
			} catch (UnsatisfiedLinkError exception) {
				exception.printStackTrace();
			}

		}

		// The built-in scanner is used only when neither SDK option is set. The observer is added
		// first so that results reach onScanResult as soon as the scan starts.
		if ((getResources().getBoolean(R.bool.ble)) && (!getResources().getBoolean(R.bool.ble_use_sdk)) && (!getResources().getBoolean(R.bool.ble_use_ubudu_sdk))) {

			BleScanManager.getInstance().addObserver(this);

			// Each missing permission is requested separately with its own code. Each grant
			// re-runs checkBlePermissions, so the scan starts only once all three are held.
			if (checkBlePermissions()) {
				startBleScan();
			} else {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH }, MY_PERMISSIONS_REQUEST_BLUETOOTH);
				}

				if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH_ADMIN }, MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN);
				}

				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
				}
			}
		}

		// Of the delegate callbacks below, only positionChanged does any work; the rest are empty.
		if ((getResources().getBoolean(R.bool.ble_use_ubudu_sdk))) {
			final UbuduIndoorLocationManager mIndoorLocationManager = UbuduIndoorLocationSDK.getSharedInstance(getApplicationContext()).getIndoorLocationManager();

			mIndoorLocationManager.setIndoorLocationDelegate(new UbuduIndoorLocationDelegate() {
				@Override
				public void beaconsUpdated(List<ILBeacon> beacons) {

				}

				@Override
				public void mapChanged(String mapId, int floorIndex) {

				}

				@Override
				public void zonesChanged(List<UbuduZone> zones) {

				}

				@Override
				public void positionChanged(UbuduPositionUpdate pos) {
					// Until the indoor map is loaded, updates are ignored and lastZones is left as
					// it was.
					if (mIndoorLocationManager.getMap() != null) {
						// Get current zones in the given position
						List<UbuduZone> currentZones = mIndoorLocationManager.getMap().getZonesForPosition(pos.getClosestNavigablePoint().getCartesianCoordinates());

						// Entry pass: a zone present now but not in lastZones, and not already
						// currentZone, becomes currentZone and fires ENTERING_AREA with its name
						// as both trigger id and zone name. For example, lastZones [A] and current
						// [A, B] enters B. If several zones are new, each one fires and the last
						// one becomes currentZone.
						for (int i = 0; i < currentZones.size(); ++i) {
							if ((lastZones.indexOf(currentZones.get(i)) == -1) && (currentZones.get(i) != currentZone)) {
								currentZone = currentZones.get(i);

								if (getResources().getBoolean(R.bool.trigger_debug)) {
									OrpheoApplication.showToast(getApplicationContext(), "ENTER " + currentZones.get(i).getName());
								}

								createAndTriggerBle("ENTERING_AREA", currentZone.getName(), currentZone.getName());

								Log.i("DEBUG", "ENTER " + currentZone.getName());
							}
						}

						// Exit pass: only leaving the zone held in currentZone clears it, and
						// leaving other zones changes nothing. No trigger is sent on exit, only a
						// log and a debug toast. For example, lastZones [A, B] with currentZone B
						// and current [A] sets currentZone to null.
						for (int i = 0; i < lastZones.size(); ++i) {
							if ((currentZones.indexOf(lastZones.get(i)) == -1) && (lastZones.get(i) == currentZone)) {
								currentZone = null;

								Log.i("DEBUG", "EXIT " + lastZones.get(i).getName());

								if (getResources().getBoolean(R.bool.trigger_debug)) {
									OrpheoApplication.showToast(getApplicationContext(), "EXIT " + lastZones.get(i).getName());
								}
							}
						}
						// Replaced only after both passes, so that entry and exit are both judged
						// against the previous update.
						lastZones = currentZones;
					} else {
						Log.i("DEBUG", "bitmap is null :(");
					}
				}

				@Override
				public void movementChanged(boolean isMoving) {

				}

				@Override
				public void closestZoneChanged(UbuduPositionUpdate pos) {
				}

				@Override
				public void closestNavigablePointChanged(UbuduPositionUpdate pos) {
				}

				@Override
				public void closestBeaconChanged(UbuduPositionUpdate pos) {
				}
			});
		}

		// In this mode the SDK scanner delivers results as broadcasts; onDestroy unregisters this
		// receiver.
		if (getResources().getBoolean(R.bool.ble_use_sdk)) {
			registerReceiver(receiverScanBleSDK, new IntentFilter(BleScan.BROADCAST_ACTION_FILTER));
		}
	}

	/**
	 * Starts from a bare trigger carrying only the action and id set here. If initTriggers
	 * configured a zone whose zoneId equals triggerId (ignoring case), the first such trigger is
	 * used instead and stamped with the action and id. An unmatched id therefore still reaches
	 * triggerBleSDK, so subclasses receive triggers with no configured stop.
	 */
	public void createAndTriggerBle(String triggerAction, String triggerId, String zoneName) {
		BleSDKTrigger bleSDKTrigger = new BleSDKTrigger();
			bleSDKTrigger.triggerAction = triggerAction;
			bleSDKTrigger.triggerId = triggerId;

			// Before initTriggers has run, the list is null and the bare trigger is sent.
			if (mBleSDKTriggers != null) {
				for (BleSDKTrigger bleSDKTrig : mBleSDKTriggers) {
					if ((bleSDKTrig.zoneId != null) && (bleSDKTrig.zoneId.equalsIgnoreCase(triggerId))) {
						bleSDKTrig.triggerAction = triggerAction;
						bleSDKTrig.triggerId = triggerId;
						bleSDKTrigger = bleSDKTrig;
						break;
					}
				}
			}

		triggerBleSDK(bleSDKTrigger);

		// Only entries are logged to analytics. The previous-area value is read before the fields
		// are updated, so it is null for the first entry. For example, entering "Hall" and then
		// "Garden" logs "Hall" as the previous area of the second event.
		if (triggerAction.equals("ENTERING_AREA")) {
			Bundle bundle = new Bundle();
			bundle.putString(getResources().getString(R.string.analytics_parameter_area_title), zoneName);
			bundle.putString(getResources().getString(R.string.analytics_parameter_previous_area_title), lastTriggeredZoneName);
			FirebaseAnalytics.getInstance(this).logEvent(getResources().getString(R.string.analytics_event_enter_area), bundle);

			lastTriggeredZoneId = triggerId;
			lastTriggeredZoneName = zoneName;
		}
	}
	
	/**
	 * Reads every beacon extra, but only the trigger action, trigger id and trigger name are
	 * passed on.
	 */
	BroadcastReceiver receiverScanBleSDK = new BroadcastReceiver() {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			
			if (bundle == null) {
				return;
			}
			
			String macAddress = bundle.getString(BleScan.INTENT_EXTRA_BEACON_ADDRESS); 
	        int rssi = bundle.getInt(BleScan.INTENT_EXTRA_BEACON_RSSI);
	        String uuid = bundle.getString(BleScan.INTENT_EXTRA_BEACON_UUID);
	        int major = bundle.getInt(BleScan.INTENT_EXTRA_BEACON_MAJOR);
	        int minor = bundle.getInt(BleScan.INTENT_EXTRA_BEACON_MINOR);
	        String nsEddystoneNamespace = bundle.getString(BleScan.INTENT_EXTRA_BEACON_ID);
	        
	        String triggerAction = bundle.getString(BleScan.INTENT_EXTRA_TRIGGER_ACTION);
	        String triggerId = bundle.getString(BleScan.INTENT_EXTRA_TRIGGER_ID);
	        String triggerName = bundle.getString(BleScan.INTENT_EXTRA_TRIGGER_NAME);
	        
	        String debugMessage = bundle.getString(BleScan.INTENT_EXTRA_DEBUG_MESSAGE);
	        
	        // Broadcasts that lack an action or an id are plain scan reports and fire nothing.
	        if ((triggerAction != null) && (triggerId != null)) {
	        	if (getResources().getBoolean(R.bool.trigger_debug)) {
		        	OrpheoApplication.showToast(getApplicationContext(), "triggerAction : " + triggerAction+" / "+ "triggerId : " + triggerId);
	        	}

				createAndTriggerBle(triggerAction, triggerId, triggerName);
	        }
		}
    };
	
	/**
	 * For every infrared trigger whose keycodeIR matches, records the timecode and the arrival
	 * time, then runs the same pause and chaining checks as onNewIRTrigger. Several triggers may
	 * share one keycodeIR, and each is checked in turn.
	 */
	public void onNewIRSynchro(int keycode, int timecode) {

		Log.d("TriggerActivity", "onNewIRSynchro " + keycode + " / " + timecode);
		if (mInfraredTriggers != null) {
			for (InfraredTrigger trigger : mInfraredTriggers) {
				
				if (trigger.keycodeIR == keycode) {
					trigger.timecode = timecode;
					trigger.timestamp = System.currentTimeMillis();
					checkInfraredTrigger(trigger);
				}
				
			}
		}

	}
	
	/**
	 * Runs the pause and chaining checks for every infrared trigger whose keycodeIR matches;
	 * nothing happens when none match or before initTriggers.
	 */
	public void onNewIRTrigger(int keycode) {
		
		Log.d("TriggerActivity", "onNewIRTrigger " + keycode);
		if (mInfraredTriggers != null) {
			for (InfraredTrigger trigger : mInfraredTriggers) {
				
				if (trigger.keycodeIR == keycode) {
					checkInfraredTrigger(trigger);
				}
				
			}
		}

	}
	
	/**
	 * Stops are passed straight to the subclass, with no pause or chaining checks.
	 */
	public void onNewIRStop(int keycode) {
		
		Log.d("TriggerActivity", "onStopIRTrigger " + keycode);
		triggerInfraredStop(keycode);

	}
	


	@Override
	public void onLocationChanged(Location location) {
		//If device does not receive location in visiotour's world
		if (getApplicationContext().getResources().getBoolean(R.bool.gps_force_location)) {
			// In forced mode, the coordinates of every incoming Location are overwritten,
			// including the empty Location posted by startGPS. The values come from string
			// resources, so a non-numeric resource throws NumberFormatException here.
			double latitude = Double.parseDouble(getResources().getString(R.string.gps_force_latitude));
			double longitude = Double.parseDouble(getResources().getString(R.string.gps_force_longitude));
			double altitude = Double.parseDouble(getResources().getString(R.string.gps_force_altitude));
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			location.setAltitude(altitude);
		}

		// The fix is stored on the application before the trigger check; the cast requires the
		// application class to be OrpheoApplication.
		OrpheoApplication application = ((OrpheoApplication) getApplicationContext());
		application.setLocation(location);
		
		if (getApplicationContext().getResources().getBoolean(R.bool.trigger_debug)) {
			OrpheoApplication.showToast(getApplicationContext(), "OnLocationChanged lat: "+location.getLatitude()+" / long: "+location.getLongitude());
		}
		
        LOG.info("New Location received : lat = " + location.getLatitude() + "  long = " +location.getLongitude());
        
		// GPSPosition takes longitude first, then latitude.
		checkGPSTrigger(new GPSPosition(location.getLongitude(), location.getLatitude()));
		
        // Rebroadcast after the trigger check, carrying the possibly forced coordinates.
        Intent broadcastIntent = new Intent(BROADCAST_ACTION_LOCATION);

        broadcastIntent.putExtra(BROADCAST_ACTION_LOCATION_LATITUDE, location.getLatitude());
        broadcastIntent.putExtra(BROADCAST_ACTION_LOCATION_ALTITUDE, location.getAltitude());
        broadcastIntent.putExtra(BROADCAST_ACTION_LOCATION_LONGITUDE, location.getLongitude());
        broadcastIntent.putExtra(BROADCAST_ACTION_LOCATION_ACCURACY, location.getAccuracy());
        broadcastIntent.putExtra(BROADCAST_ACTION_LOCATION_PROVIDER, location.getProvider());
        sendBroadcast(broadcastIntent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
	
	@Override
	public void onResume() {		
	    // Back in the foreground, the high-accuracy request replaces the low-accuracy one, because
	    // LocationManager keeps a single request per listener.
	    super.onResume();

	    if (getResources().getBoolean(R.bool.gps) && isGPSSet) {
	    	startLocationHighAccuracy();
	    }
	}
	
	@Override
    protected void onPause() {
        // Updates continue at the low rate instead of stopping, so GPS triggers are still checked
        // while the activity is paused.
        super.onPause();

        if (getResources().getBoolean(R.bool.gps) && isGPSSet) {
        	startLocationLowAccuracy();
        }
    }

	@Override
	protected void onDestroy() {

		// The receiver is unregistered under the same gps flag that registered it in onCreate.
		if (getResources().getBoolean(R.bool.gps)) {
			unregisterReceiver(receiverGPSStatus);
			stopLocation();

			if (simulateOnLocationChangedGPXProcess != null) {
				Log.e("DEBUG","cancel simulateOnLocationChangedGPXProcess");
				simulateOnLocationChangedGPXProcess.cancel(true);
			}

		}

		if (getResources().getBoolean(R.bool.ble)) {
			BleScanManager.getInstance().stopScan(this);
			BleScanManager.getInstance().removeObserver(this);
		}

		if (getResources().getBoolean(R.bool.ble_use_sdk)) {
			// The try keeps a failed unregistration from interrupting the rest of the teardown.
			try {
				unregisterReceiver(receiverScanBleSDK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (getResources().getBoolean(R.bool.ble_use_ubudu_sdk)) {

			final UbuduIndoorLocationManager mIndoorLocationManager = UbuduIndoorLocationSDK.getSharedInstance(getApplicationContext()).getIndoorLocationManager();

			// Clearing the delegate stops positionChanged from calling into the destroyed
			// activity.
			mIndoorLocationManager.setIndoorLocationDelegate(null);

		}

		if (getResources().getBoolean(R.bool.neo_infrared)) {
			try {
				// Guarded like startIRThread, because the library may never have loaded.
				stopIRThread();
			} catch (UnsatisfiedLinkError exception) {
				exception.printStackTrace();
			}
		}

		// super.onDestroy runs last, so resources and receivers stay usable during teardown.
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Each request asked for exactly one permission, so grantResults[0] is the only result. A
		// location grant starts GPS and, when BLE is enabled and all three BLE permissions are
		// held, the scan; a Bluetooth grant only tries the scan.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
				if(grantResults.length > 0 && grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
					startGPS();
					if (checkBlePermissions() && getResources().getBoolean(R.bool.ble)) {
						startBleScan();
					}
				}
				break;
			case MY_PERMISSIONS_REQUEST_BLUETOOTH:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (checkBlePermissions() && getResources().getBoolean(R.bool.ble)) {
						startBleScan();
					}
				}
				break;
			case MY_PERMISSIONS_REQUEST_BLUETOOTH_ADMIN:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (checkBlePermissions() && getResources().getBoolean(R.bool.ble)) {
						startBleScan();
					}
				}
				break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// In visioguide mode with the power button disabled, every loss of focus broadcasts
		// ACTION_CLOSE_SYSTEM_DIALOGS so that system dialogs such as the power menu are closed.
		if ((VisioguideManager.isVisioguide(this)) && (getResources().getBoolean(R.bool.visio_disable_power_button))) {
			        if (!hasFocus) {
			            Intent closeDialog = new Intent((Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			            sendBroadcast(closeDialog);
			        }
	     }
	}
	
	protected abstract void displayTriggerPopup(Stop stop);
	
	private boolean checkBlePermissions() {
		// All three permissions are needed for the built-in scan; any one missing returns false.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "MissingPermission" })
	private void startGPS(){
		// The manager is stored even when the provider is off, so the start and stop methods work
		// once receiverGPSStatus turns updates on.
		mLocationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE); 

		if (mLocationManager != null) {
			
		    if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
		    	isGPSSet = true;
		    	startLocationHighAccuracy();
				//If device does not receive location in visiotour's world : imitation on 3 seconds
				if (getApplicationContext().getResources().getBoolean(R.bool.gps_force_location)) {
					// In forced-location mode, an empty Location is posted after 3000 ms, so
					// onLocationChanged substitutes the configured coordinates and triggers fire
					// without a real fix.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onLocationChanged(new Location(""));
						}
					}, 3000);
				}
		    }
			else {
				
				// With GPS off, the popup offers the location settings; receiverGPSStatus then
				// starts updates when a provider changes.
				if (!alertBoxGPSDisabledDisplayed) {
					alertBoxGPSDisabledDisplayed = true;
					displayPopupGPSDisabled();
				}
				
			}
		    
		}
	}

	@SuppressWarnings({ "MissingPermission" })
	public void startLocationHighAccuracy(){
		// The start and stop methods do nothing until startGPS has obtained the manager. A missing
		// permission only logs a SecurityException.
		if (mLocationManager == null) {
			return;
		}

		Log.e("DEBUG","startLocationHighAccuracy");

		try {
	    	// Minimum time and distance come from the high-accuracy integer resources; the
	    	// low-accuracy variant below uses the same provider with its own pair.
	    	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_min_time_high_accuracy), getResources().getInteger(R.integer.gps_min_distance_high_accuracy), this);
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    }
	}
	
	@SuppressWarnings("MissingPermission")
	public void startLocationLowAccuracy(){
		if (mLocationManager == null) {
			return;
		}

		Log.e("DEBUG","startLocationLowAccuracy");

		try {
	    	mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getResources().getInteger(R.integer.gps_min_time_low_accuracy), getResources().getInteger(R.integer.gps_min_distance_low_accuracy), this);
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    }
	}
	
	@SuppressWarnings("MissingPermission")
	public void stopLocation(){
		if (mLocationManager == null) {
			return;
		}

		Log.e("DEBUG","stopLocation");

		try {
	    	// Removes every update request made with this listener, whichever rate was active.
	    	mLocationManager.removeUpdates(this);	    	
	    } catch (SecurityException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Runs on every PROVIDERS_CHANGED broadcast. The first time it runs with isGPSSet false, it
	 * requests high-accuracy updates and sets the flag, so later broadcasts only log.
	 */
	private BroadcastReceiver receiverGPSStatus = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.e("DEBUG","onReceive receiverGPSStatus TriggerActivity");
			
			if (getResources().getBoolean(R.bool.trigger_debug)) {
				Toast.makeText(TriggerActivity.this,"onReceive receiverGPSStatus TriggerActivity", Toast.LENGTH_LONG).show();
			}
			
			if (getResources().getBoolean(R.bool.gps) && !isGPSSet) {
				Log.e("DEBUG","GPS is set,request location");
				isGPSSet = true;
		    	startLocationHighAccuracy();
				//If device does not receive location in visiotour's world : imitation on 3 seconds
				if (getApplicationContext().getResources().getBoolean(R.bool.gps_force_location)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onLocationChanged(new Location(""));
						}
					}, 3000);
				}
			}
			else {
				Log.e("DEBUG","GPS is not set");
			}
		}
	}; 
	
	/**
	 * Texts come from TranslationManager for the default locale. OK opens the location settings
	 * screen, and cancel only dismisses the popup.
	 */
	private void displayPopupGPSDisabled() {
		String body = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_gps_disabled");

		Popup popup = new Popup(this);
		popup.setOKText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_yes"));
		popup.setCancelText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_no"));

		popup.show(null, body, new Popup.IPopupButtonListener() {

			@Override
			public void onOk() {
				Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		        startActivity(intent);
			}

			@Override
			public void onCancel() {

			}
		});

	}
	
	
	/**
	 * Same popup as the GPS one, but OK opens the Bluetooth settings screen.
	 */
	private void displayPopupBleDisabled() {
		String body = TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_ble_disabled");

		Popup popup = new Popup(this);
		popup.setOKText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_yes"));
		popup.setCancelText(TranslationManager.getInstance().getTranslationForDefaultLocale(this, "ui_no"));

		popup.show(null, body, new Popup.IPopupButtonListener() {

			@Override
			public void onOk() {
				Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
		        startActivity(intent);
			}

			@Override
			public void onCancel() {

			}
		});

	}
	
	protected void initTriggers(Tour tour) {
		
		// Resets the shared chaining state: -1 means nothing has been chained yet, and the
		// played-stop list starts empty. Calling this again for another tour discards all earlier
		// triggers.
		OrpheoApplication.maxKeycodeChainedPlayed = -1;
		OrpheoApplication.mStopIdsAlreadyPlayed = new ArrayList<>();
		
		mGPSTriggers = new ArrayList<GPSTrigger>();
		mBleSDKTriggers = new ArrayList<BleSDKTrigger>();
		mBleTriggers = new ArrayList<BleTrigger>();
		mInfraredTriggers = new ArrayList<InfraredTrigger>();

		mChainingNextAllowedKeycodes = new HashMap<Integer, List<Integer>>();

		// The zone service only fires the triggers of the tour being visited.
		BleTriggeringManager.getInstance().setCurrentTourId(tour.getId());
		
		// The lists are created even when the tour has no stops, so the check methods run but
		// match nothing.
		if (tour.getStopList() != null) {

			for (Stop stop : tour.getStopList()) {
				if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {

					// Defaults: zero coordinates mean no GPS position, the radii come from integer
					// resources unless overridden, and -1 marks an absent keycode or RSSI
					// threshold. The hit counts default to 2.
					double latitude = 0;
					double longitude = 0;
					
					double innerRadius = getResources().getInteger(R.integer.gps_inner_radius);
					double outerRadius = getResources().getInteger(R.integer.gps_outer_radius);
					
					int keycode = -1;
					int keycodeBLE = -1;
					int keycodeIR = -1;

					String macAddress = null;
					String zoneId = null;
					
					int rssiIn = -1;
					int rssiOut = -1;
					int rssiInCount = 2;
					int rssiOutCount = 2;
					
					for (Property property : stop.getPropertySet().getList()) {
						
						// Wrapped per property, so a malformed number logs, leaves that value at
						// its default, and the stop's other properties are still read.
						try {

							if (property.getName().equals("keycode") ) {
								keycode = Integer.parseInt(property.getProperty());
							}

							if (property.getName().equals("geoposition_latitude") ) {
								latitude = Double.parseDouble(property.getProperty());
							}
							
							if (property.getName().equals("geoposition_longitude") ) {
								longitude = Double.parseDouble(property.getProperty());
							}
							
							if (property.getName().equals("geoposition_inner_radius") ) {
								innerRadius = Double.parseDouble(property.getProperty());
							}
							
							if (property.getName().equals("geoposition_outer_radius") ) {
								outerRadius = Double.parseDouble(property.getProperty());
							}
							
							if (property.getName().equals("keycode_ble") ) {
								keycodeBLE = Integer.parseInt(property.getProperty());
							}
							
							if (property.getName().equals("ble_address") ) {
								macAddress = property.getProperty();
							}
							
							if (property.getName().equals("ble_rssi_in") ) {
								rssiIn = Integer.parseInt(property.getProperty());
							}
							
							if (property.getName().equals("ble_rssi_out") ) {
								rssiOut = Integer.parseInt(property.getProperty());
							}

							if (property.getName().equals("ble_rssi_in_count") ) {
								rssiInCount = Integer.parseInt(property.getProperty());
							}

							if (property.getName().equals("ble_rssi_out_count") ) {
								rssiOutCount = Integer.parseInt(property.getProperty());
							}

							if (property.getName().equals("poi_zone_id") ) {
								zoneId = property.getProperty();
							}

							if (property.getName().equals("keycode_ir") ) {
								keycodeIR = Integer.parseInt(property.getProperty());
							}

						} catch(Exception e) {
							e.printStackTrace();
						}
					}

					// Both coordinates must be non-zero, so a stop lying exactly on the equator or
					// the prime meridian gets no GPS trigger.
					if ((longitude != 0) && (latitude != 0)) {

						GPSTrigger gpsTrigger = new GPSTrigger();

						gpsTrigger.position = new GPSPosition(longitude, latitude);
						gpsTrigger.innerRadius = innerRadius;
						gpsTrigger.outerRadius = outerRadius;
						gpsTrigger.stop = stop;
						gpsTrigger.keycode = keycode;

						Log.e("DEBUG","add triggerGPS stop "+gpsTrigger.stop.getTitle());
						mGPSTriggers.add(gpsTrigger);
					}
					
					// BLE needs an address plus both RSSI thresholds. ble_address may list several
					// addresses separated by ";", for example "a; b", which gives two triggers
					// with trimmed addresses. keycode_ble, when set, replaces keycode on them.
					if ((macAddress != null) && (rssiIn != -1) && (rssiOut != -1)) {
						
						String[] macs = macAddress.split(";");
						
						for (int i=0;i<macs.length;i++) {
							
							BleTrigger bleTrigger = new BleTrigger();

							bleTrigger.stop = stop;
							if (keycodeBLE != -1) {
								bleTrigger.keycode = keycodeBLE;
							} else {
								bleTrigger.keycode = keycode;
							}
							bleTrigger.macAddress = macs[i].trim();
							bleTrigger.rssiIn = rssiIn;
							bleTrigger.rssiOut = rssiOut;
							bleTrigger.rssiInCount = rssiInCount;
							bleTrigger.rssiOutCount = rssiOutCount;

							mBleTriggers.add(bleTrigger);
						}
					}

					// Zone triggers keep both keycodes and the stop; createAndTriggerBle finds
					// them by zoneId.
					if (zoneId != null) {
						BleSDKTrigger bleSDKTrigger = new BleSDKTrigger();
						bleSDKTrigger.zoneId = zoneId;
						bleSDKTrigger.keycode = keycode;
						bleSDKTrigger.keycodeBLE = keycodeBLE;
						bleSDKTrigger.stop = stop;
						mBleSDKTriggers.add(bleSDKTrigger);
					}

					// Any stop with a keycode or an infrared keycode gets an infrared trigger;
					// keycode drives chaining and keycodeIR drives matching.
					if ((keycode != -1) || (keycodeIR != -1)) {

						InfraredTrigger irTrigger = new InfraredTrigger();
						irTrigger.keycode = keycode;
						irTrigger.keycodeIR = keycodeIR;
						irTrigger.stop = stop;
						
						mInfraredTriggers.add(irTrigger);
					}

				}
			}
		}

		// The override table is parsed only when GPS chaining is enabled by the theme or the tour,
		// and it is read from the current tour in TourMLManager. Spaces are removed, runs of
		// newlines split entries, and each entry must have exactly one colon. For example, "3:
		// 5,7\n5:6" gives {3:[5,7], 5:[6]}. A non-numeric value throws NumberFormatException out
		// of this method.
		if (ThemeManager.getInstance().isProperty("theme_gps_chaining_triggering_by_keycode") || TourMLManager.getInstance().isProperty(TourMLManager.getInstance().getCurrentTour(), "tour_gps_chaining_triggering_by_keycode")) {
			
			String allowedKeycodesTxt = TourMLManager.getInstance().getProperty(TourMLManager.getInstance().getCurrentTour(), "tour_gps_chaining_override_default_chaining");

			if (allowedKeycodesTxt != null) {
				String[] linesKeycodes = allowedKeycodesTxt.replace(" ", "").split("\n+");
				
				for(String lineKeycode : linesKeycodes) {
					String[] keycodeNext = lineKeycode.split(":");
					
					if (keycodeNext.length == 2) {
						
						Integer keycode = Integer.parseInt(keycodeNext[0]);
						
						// A repeated key replaces the list of its earlier line.
						mChainingNextAllowedKeycodes.put(keycode, new ArrayList<Integer>());
						
						String[] allowedKeycodes = keycodeNext[1].split(",");
						
						for (String allowedKeycode : allowedKeycodes) {
							Integer allowedKeycodeInt = Integer.parseInt(allowedKeycode);
							mChainingNextAllowedKeycodes.get(keycode).add(allowedKeycodeInt);
						}
					}
				}
			}
			
		}

	}
	
	/**
	 * Distance to each trigger comes from GPS.gps2m. The trigger fires inside innerRadius and
	 * re-arms only at or beyond outerRadius, with nothing changing between the two. With inner 10
	 * and outer 20, a fix at 8 fires, one at 15 keeps the trigger armed state unchanged, and one
	 * at 25 re-arms it. This method only clears isAlreadyTriggered, so triggerGPS implementations
	 * must set it to stop repeated firing.
	 */
	private void checkGPSTrigger(GPSPosition position) {
		
		if (mGPSTriggers == null || position == null) {
			return;
		}
		
		for (GPSTrigger trigger : mGPSTriggers) {
			double distanceM = GPS.gps2m(trigger.position.getLatitude(), trigger.position.getLongitude(), position.getLatitude(), position.getLongitude());
			
			LOG.info("Distance with ["+trigger.keycode+"] = "+distanceM+"m");
			
			//SKIP triggers depending keycode limit (triggerings are skipped above this keycode limit)
			String maxKeycodeTxt = TourMLManager.getInstance().getProperty(TourMLManager.getInstance().getCurrentTour(), "tour_gps_chaining_triggering_skip_upper_keycodes");
			// The tour's upper-keycode limit is read on every iteration. Triggers above it are
			// skipped entirely, including re-arming: with limit 10, keycode 12 never fires, while
			// a keycode of -1 always passes.
			if (maxKeycodeTxt != null) {
				Integer maxKeycodeLimit = Integer.parseInt(maxKeycodeTxt);
				if (trigger.keycode > maxKeycodeLimit) {
					if (getApplicationContext().getResources().getBoolean(R.bool.trigger_debug)) {
						Toast.makeText(getApplicationContext(), "Trigger " + trigger.keycode + " > " + maxKeycodeLimit + " : SKIP", Toast.LENGTH_SHORT).show();
					}
					continue;
				}
			}
			
			if (distanceM <= trigger.innerRadius) {
				
				
				//Check trigger
				if(!trigger.isAlreadyTriggered) {
					
					// In chaining mode, triggers without a keycode never fire; without chaining,
					// every armed trigger inside its inner radius fires.
					if ((ThemeManager.getInstance().isProperty("theme_gps_chaining_triggering_by_keycode")) || (TourMLManager.getInstance().isProperty(TourMLManager.getInstance().getCurrentTour(), "tour_gps_chaining_triggering_by_keycode"))) {
						
						if (trigger.keycode != -1) {
							
							// Before anything has been chained, only keycodes up to the theme's
							// first-trigger maximum can start: with maximum 1, keycodes 0 and 1
							// may fire and 2 is skipped.
							Integer maxKeycodeTriggerFirst = ThemeManager.getInstance().getProperty("theme_gps_chaining_max_keycode_value_first_trigger");
							if ((OrpheoApplication.maxKeycodeChainedPlayed == -1) && (maxKeycodeTriggerFirst != null) && (trigger.keycode > maxKeycodeTriggerFirst)) {
								if ((getApplicationContext().getResources().getBoolean(R.bool.trigger_debug))) {
									Toast.makeText(getApplicationContext(), "Trigger " + trigger.keycode + " > " + maxKeycodeTriggerFirst + " : SKIP", Toast.LENGTH_SHORT).show();
								}
								continue;
							}
							
							boolean isAllowedNextKeyCode = false;
							boolean useChainingRuleAdvanced = false;
							
							// If the override map has an entry for the last chained keycode, only
							// the listed codes are allowed; otherwise the next code must be
							// exactly last + 1. With last 3 and {3:[5,7]}, 5 and 7 pass and 4 does
							// not; with last 5 and no entry for 5, only 6 passes.
							if (mChainingNextAllowedKeycodes.containsKey(OrpheoApplication.maxKeycodeChainedPlayed)) {
								
								for (Integer nextPossibleKeycode : mChainingNextAllowedKeycodes.get(OrpheoApplication.maxKeycodeChainedPlayed)) {
									// Comparing Integer with int unboxes, so this is a numeric
									// comparison.
									if ((nextPossibleKeycode != null) && (nextPossibleKeycode == trigger.keycode)) {
										isAllowedNextKeyCode = true;
									}
								}
								
								useChainingRuleAdvanced = true;
							}
								
							if (!useChainingRuleAdvanced) {
								if (OrpheoApplication.maxKeycodeChainedPlayed == trigger.keycode - 1) {
									isAllowedNextKeyCode = true;
								}
							}
							
							// While maxKeycodeChainedPlayed is -1, any keycode that passed the
							// first-trigger gate fires. This class only resets and reads that
							// value, never advances it.
							if ((OrpheoApplication.maxKeycodeChainedPlayed != -1) && (!isAllowedNextKeyCode)) {
								LOG.info("Trigger "+trigger.keycode+" not allowed");
								if ((getApplicationContext().getResources().getBoolean(R.bool.trigger_debug))) {
									Toast.makeText(getApplicationContext(), "Trigger "+trigger.keycode+" not allowed", Toast.LENGTH_SHORT).show();
								}
								continue;
							}
							
							triggerGPS(trigger);
						}
						
					} 
					else {
						triggerGPS(trigger);
					}
				}
			} 
			else{
				//Check closing
				if(trigger.isAlreadyTriggered && distanceM >= trigger.outerRadius){
					// Re-armed once the device is back outside the outer radius, so the next entry
					// into the inner radius can fire again.
					trigger.isAlreadyTriggered = false;
				}
			}
		}
	}

	/**
	 * Every trigger whose address matches, ignoring case, is updated on the UI thread, so counters
	 * and triggerBle always run on the main thread. Consecutive readings at or above rssiIn count
	 * toward entry, and readings at or below rssiOut count toward exit; a reading between the two
	 * leaves both counters unchanged. With rssiIn -60, rssiOut -80 and counts of 2, readings of
	 * -55 and -58 fire on the second one, and -85 followed by -90 re-arms.
	 */
	private void checkBleTrigger(String macAddress, int rssi) {
		
		if (mBleTriggers == null || macAddress == null) {
			return;
		}
		
		for (final BleTrigger trigger : mBleTriggers) {
			if (trigger.macAddress != null && trigger.macAddress.equalsIgnoreCase(macAddress)) {

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if (getResources().getBoolean(R.bool.trigger_debug)) {
							OrpheoApplication.showToast(getApplicationContext(), "beacon " + macAddress + " : "+rssi);
						}
						
						if (rssi >= trigger.rssiIn) {
							
							// Each side resets the other's counter, so only unbroken runs reach
							// the count.
							trigger.rssiOutCountStack = 0;
							trigger.rssiInCountStack++;
							
							// The entry counter keeps growing while the signal stays strong, so
							// triggerBle must set isAlreadyTriggered to avoid firing on every
							// later strong reading.
							if (trigger.rssiInCountStack >= trigger.rssiInCount && !trigger.isAlreadyTriggered) {							
								triggerBle(trigger);		
							}
						}
						else if (rssi <= trigger.rssiOut) {
							
							trigger.rssiInCountStack = 0;
							trigger.rssiOutCountStack++;

							if (trigger.rssiOutCountStack >= trigger.rssiOutCount && trigger.isAlreadyTriggered) {
								
								trigger.isAlreadyTriggered = false;
								
							}
						}
						
					}
				});
			}
		}
	}
	
	/**
	 * A pause set in TriggerManager blocks every infrared trigger. When chaining is enabled by the
	 * tour or the theme, triggers without a keycode are ignored, and once anything has played only
	 * last + 1 is accepted: after 4, keycode 5 fires and 7 is dropped. Without chaining, every
	 * call fires.
	 */
	private void checkInfraredTrigger(InfraredTrigger trigger) {
		
		if (TriggerManager.getInstance().isInfraredTriggeringPaused()) {
			Log.e("DEBUG","Infrared triggering but paused");
			if (getResources().getBoolean(R.bool.trigger_debug)) {
				OrpheoApplication.showToast(getApplicationContext(), "Trigger " + trigger.keycode + " but triggering is paused");
			}
			return;
		}
		
		if ((TourMLManager.getInstance().isProperty(TourMLManager.getInstance().getCurrentTour(), "tour_infrared_chaining_triggering_by_keycode")) || (ThemeManager.getInstance().isProperty("theme_infrared_chaining_triggering_by_keycode"))) {
			if (trigger.keycode != -1) {
				if ((OrpheoApplication.maxKeycodeChainedPlayed != -1) && (trigger.keycode != OrpheoApplication.maxKeycodeChainedPlayed + 1)) {
					if (getResources().getBoolean(R.bool.trigger_debug)) {
						OrpheoApplication.showToast(getApplicationContext(), "Trigger " + trigger.keycode + " but "+ (trigger.keycode - 1) +" was not the last keycode played");
					}
					return;
				} else {
					triggerInfrared(trigger);
				}
			}
		} else {
			triggerInfrared(trigger);
		}
		
	}

	/**
	 * Subclass hooks, called once a trigger has passed the checks above. The GPS and BLE checks
	 * only clear isAlreadyTriggered, so setting it is left to these implementations.
	 */
	protected abstract void triggerGPS(GPSTrigger trigger);
	
	protected abstract void triggerBle(BleTrigger trigger);

	protected abstract void triggerBleSDK(BleSDKTrigger trigger);

	protected abstract void triggerInfrared(InfraredTrigger trigger);
	
	protected abstract void triggerInfraredStop(int keycode);
	
	/**
	 * Implemented in the "infrared" native library loaded in onCreate, so they may only be called
	 * after System.loadLibrary has succeeded.
	 */
	public native void startIRThread();

	public native void stopIRThread();

	public String getLastTriggeredZoneId() {
		// Prefers the zone id known to BleTriggeringManager and falls back to the id recorded by
		// createAndTriggerBle, which is null until a zone has been entered.
		if (BleTriggeringManager.getInstance().getLastCurrentZoneId() != null) {
			return BleTriggeringManager.getInstance().getLastCurrentZoneId();
		} else {
			return lastTriggeredZoneId;
		}
	}

	public Map<Integer, List<Integer>> getChainingNextAllowedKeycodes() {
		// Returns the live map, which is null before initTriggers has run.
		return mChainingNextAllowedKeycodes;
	}

	private void startBleScan() {
	    try {
	    	BleScanManager.getInstance().startScan(this);
		} catch (BluetoothDisabledException e) {
			if (!alertBoxBleDisabledDisplayed) {
				alertBoxBleDisabledDisplayed = true;
				displayPopupBleDisabled();
			}
			
		}
	}

	@Override
	public void onScanResult(int rssi, String macAddress) {
		
		// The trigger check runs before the raw reading is rebroadcast for other components.
		checkBleTrigger(macAddress, rssi);
		
		Intent broadcastIntent = new Intent(BROADCAST_ACTION_BLE);

        broadcastIntent.putExtra(BROADCAST_ACTION_BLE_MAC_ADDRESS, macAddress);
        broadcastIntent.putExtra(BROADCAST_ACTION_BLE_RSSI, rssi);
        sendBroadcast(broadcastIntent);
	}
	
	
	//------------------------SIMULATION GPS GPX------------------------//

	private class SimulateOnLocationChangedGPX extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			GPXParser mParser = new GPXParser();
			Gpx gpx = null;

			try {

				InputStream in = null;
				
				// Source order: the theme_gps_gpx theme string encoded as UTF-8, then
				// gps_simulation.gpx in the app's external files directory, then the bundled raw
				// resource.
				String themeGPX = ThemeManager.getInstance().getPropertyString("theme_gps_gpx");

				if (themeGPX != null && themeGPX.length() > 0) {
					in = new ByteArrayInputStream(themeGPX.getBytes(StandardCharsets.UTF_8));
				} else {
					if (getResources().getBoolean(R.bool.gps_force_use_fake_location_raw_gps)) {
						File file = new File(getExternalFilesDir(null) + "/gps_simulation.gpx");
						if (file.exists()) {
							in = new FileInputStream(file);
						} else {
							in = getResources().openRawResource(R.raw.gps_simulation);
						}
					}
				}


				// An unreadable or invalid GPX is logged and leaves gpx null, so nothing is
				// replayed.
				gpx = mParser.parse(in);

			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				Log.e("DEBUG","Invalid GPX file");
			}

			if (gpx != null) {

				try {
					// The first point is sent after 3000 ms, giving the activity time to load its
					// triggers.
					Thread.sleep(3000);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Only the waypoint elements of the file are replayed, not tracks or routes.
				List<WayPoint> wayPoints = gpx.getWayPoints();

				if (wayPoints != null) {

					for (WayPoint point : wayPoints) {

						// An empty provider string, like the forced fixes in startGPS, so
						// forced-location mode still overrides these coordinates.
						final Location loc = new Location("");
						loc.setLatitude(point.getLatitude());
						loc.setLongitude(point.getLongitude());
						
						// onLocationChanged shows toasts and walks the trigger lists, so it is
						// posted to the UI thread instead of being called from this background
						// thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onLocationChanged(loc);
							}
						});
						
						try {
							Thread.sleep(3000);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				}
			}

			return null;
		}

	}
	
}
