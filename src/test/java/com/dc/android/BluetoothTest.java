/*
 * Launches the app switched on, then has SMS messages narrated and reads the audio stream each one
 * played on from the player's private MediaPlayer. The first case has no headset, the second has a
 * headset reported connected by broadcast, and the third has speakerphone set after the headset
 * disconnects. AudioManager is then checked for SCO, speakerphone and the in-call mode.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.dc.android.activation.bluetooth.BluetoothReciever;
import com.dc.android.media.AudioPlayer;
import com.dc.android.media.AudioPlayer.AudioPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.NarrationServer;

/** Job 14: narration goes to a connected Bluetooth headset over SCO, or to the speaker when asked. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * The main looper is idled so BluetoothReciever has handled the broadcast before the caller
	 * reads SCOReady.
	 */
	private static void headset(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, state));
		ShadowLooper.idleMainLooper();
	}

	/** Reads a text aloud and returns the stream that it played on. */
	private static int narrationStream(String text) throws Exception {
		// Counting the narrations first lets the wait below tell this message's narration apart
		// from earlier ones.
		int before = NarrationServer.narrations.size();
		Host.receiveSms("5550001", text);
		Host.waitFor(() -> NarrationServer.narrations.size() > before
				&& AudioPlayer.getInstance().getState() == AudioPlayerState.PLAYING);
		// The stream is read while the message is still playing, because the next wait lasts until
		// playback is over.
		MediaPlayer playing = ReflectionHelpers.getField(AudioPlayer.getInstance(), "mediaPlayer");
		int stream = shadowOf(playing).getTheAudioStreamType();
		// Waiting for STOPPED lets the next narration start from a player that is idle.
		Host.waitFor(() -> AudioPlayer.getInstance().getState() == AudioPlayerState.STOPPED);
		return stream;
	}

	@Test
	public void headsetTakesTheNarrationOverScoAndSpeakerphoneWhenSet() throws Exception {
		App app = App.launch(true);
		app.switchOn();
		Host.waitFor(() -> AudioPlayer.getInstance().getState() == AudioPlayerState.STOPPED);
		AudioManager audio = (AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.STREAM_MUSIC, narrationStream("no headset"));

		headset(BluetoothProfile.STATE_CONNECTED);
		assertTrue(BluetoothReciever.SCOReady.get());
		assertEquals(AudioManager.STREAM_VOICE_CALL, narrationStream("to the headset"));
		assertTrue(audio.isBluetoothScoOn());

		headset(BluetoothProfile.STATE_DISCONNECTED);
		assertFalse(BluetoothReciever.SCOReady.get());
		audio.setBluetoothScoOn(false); // the headset's link ends with it

		App.prefs().edit().putBoolean("useSpeakerPhone", true).commit();
		// With speakerphone set and no headset, the voice call stream is still expected rather
		// than STREAM_MUSIC.
		assertEquals(AudioManager.STREAM_VOICE_CALL, narrationStream("to the speaker"));
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
	}
}
