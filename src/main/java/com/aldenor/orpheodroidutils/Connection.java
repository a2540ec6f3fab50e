/*
 * Static helpers for connectivity and power state. Plug status comes from the sticky battery
 * broadcast; Wi-Fi and mobile data come from ConnectivityManager. Other helpers check for a
 * Bluetooth headset, test reachability with a ping, and toggle Wi-Fi, Bluetooth and speaker
 * routing. The methods share no state, and isInternetConnected combines the two network checks.
 * The MissingPermission lint warning is suppressed class-wide, so the permissions these calls need
 * must be declared in the manifest.
 */
package com.aldenor.orpheodroidutils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.widget.Toast;

import java.io.IOException;

@SuppressLint("MissingPermission")
public class Connection {

	public static boolean isPluggedPower(Context context) {
		// A null receiver returns the current sticky battery intent without registering anything.
		Intent intent = context.registerReceiver(null, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// The -1 default for a missing extra matches no plug constant, so the result is false.
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		boolean isPluggedIn = plugged == BatteryManager.BATTERY_PLUGGED_AC
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB;

		return isPluggedIn;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = null;
		if (connectivity != null) {
			mWifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		// isConnectedOrConnecting also counts a link still being set up as connected.
		return (mWifi != null && mWifi.isConnectedOrConnecting());
	}

	public static boolean is3GConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = null;
		if (connectivity != null) {
			mMobile = connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}
		return (mMobile != null && mMobile.isConnectedOrConnecting());
	}

	public static boolean isBluetoothHeadsetConnected() {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		// Short-circuits to false when the device has no adapter or Bluetooth is off, before
		// querying the headset profile.
		return defaultAdapter != null
				&& defaultAdapter.isEnabled()
				&& defaultAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
	}

	public static boolean isPinging() {
		return isPingingIP("8.8.8.8"); // Google!
	}

	public static boolean isPingingIP(String IP) {
		try {
			// Runs the system ping binary for a single packet, with IP appended directly to the
			// command line.
			Process proc = Runtime.getRuntime().exec(
					"/system/bin/ping -c 1 " + IP);
			// waitFor blocks the calling thread until ping exits; an exit code of 0 means a reply
			// came back.
			return proc.waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isInternetConnected(Context context) {
		// Reports only that a network link is up or coming up, not that the internet is reachable;
		// isPinging tests reachability.
		return (is3GConnected(context) || isWifiConnected(context));
	}

	public static void enableWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
	}

	public static void disableWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(false);
	}

	public static void enableSpeaker(Context context) {
		// A toast is shown on every call, before the routing changes.
		Toast.makeText(context.getApplicationContext(), "SPEAKER",
				Toast.LENGTH_SHORT).show();

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		audioManager.setSpeakerphoneOn(true);
	}

	public static void enableHeadphones(Context context) {
		Toast.makeText(context.getApplicationContext(), "HEADPHONE",
				Toast.LENGTH_SHORT).show();

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
	}

	/**
	 * Unlike isBluetoothHeadsetConnected, these three methods require getDefaultAdapter to return
	 * an adapter, which means a device with Bluetooth.
	 */
	public static void disableBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.disable();
	}

	public static boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return bluetoothAdapter.isEnabled();
	}

	public static void enableBluetooth() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.enable();
	}

}
