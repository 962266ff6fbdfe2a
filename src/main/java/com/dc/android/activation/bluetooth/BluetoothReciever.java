package com.dc.android.activation.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps SCOReady true while a Bluetooth headset is connected, so that narration can be routed to
 * it over SCO.
 */
public class BluetoothReciever extends BroadcastReceiver {

	public static AtomicBoolean SCOReady = new AtomicBoolean(false);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
			int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
			SCOReady.set(state == BluetoothProfile.STATE_CONNECTED);
			Log.d("DC", "BluetoothReciever  headset state: " + state);
		}
	}
}
