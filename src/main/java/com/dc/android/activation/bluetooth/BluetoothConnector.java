package com.dc.android.activation.bluetooth;

import android.content.Context;
import android.media.AudioManager;

public class BluetoothConnector {

	/**
	 * Opens the Bluetooth SCO audio link to the headset and returns the AudioManager that carries
	 * it.
	 */
	public static AudioManager startSCOMode(Context context) {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
		return audioManager;
	}
}
