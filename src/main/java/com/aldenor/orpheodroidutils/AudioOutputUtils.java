/*
 * Switches audio routing between earpiece and wired headset. Both methods turn speakerphone off,
 * set an audio mode, then report a wired-device connection state through
 * AudioSystem.setDeviceConnectionState, which is reached by reflection. forceUseEarpiece uses
 * communication mode and passes the inverse of its flag; forceUseHeadset uses normal mode and
 * passes the flag as given.
 */
package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.media.AudioManager;

import java.lang.reflect.Method;

public class AudioOutputUtils {
	/**
	 * Output-device codes passed as the first argument of setDeviceConnectionState.
	 */
	private static final int DEVICE_OUT_WIRED_HEADPHONE = 0x8;
	private static final int DEVICE_OUT_WIRED_HEADSET = 0x4;

	public static void forceUseEarpiece(Context context, boolean connected) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null) return;

		// Inverted: connected=true sends 0 here, while forceUseHeadset sends 1 for the same flag.
		int forceUse = (!connected ? 1 : 0);
		try {
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			audioManager.setSpeakerphoneOn(false);
			Class<?> audioSystemClass = Class
					.forName("android.media.AudioSystem");
			Method setDeviceConnectionState = audioSystemClass.getMethod(
					"setDeviceConnectionState", int.class, int.class,
					String.class, String.class);
			// AudioSystem's method is static, so Method.invoke ignores the AudioManager passed as
			// receiver.
			setDeviceConnectionState.invoke(audioManager,
					DEVICE_OUT_WIRED_HEADSET, forceUse, "", "headset");
			setDeviceConnectionState.invoke(audioManager,
					DEVICE_OUT_WIRED_HEADPHONE, forceUse, "", "headphone");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void forceUseHeadset(Context context, boolean connected) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager == null) return;

		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
			Class<?> audioSystemClass = Class
					.forName("android.media.AudioSystem");
			Method setDeviceConnectionState = audioSystemClass.getMethod(
					"setDeviceConnectionState", int.class, int.class,
					String.class, String.class);
			setDeviceConnectionState.invoke(audioManager,
					DEVICE_OUT_WIRED_HEADSET, (connected) ? 1 : 0, "",
					"headset");
			setDeviceConnectionState.invoke(audioManager,
					DEVICE_OUT_WIRED_HEADPHONE, (connected) ? 1 : 0, "",
					"headphone");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
