/*
 * Moves the phone through ringing, offhook and idle while a message is narrated with hfAct_pref
 * on, setting the call state on the shadow TelephonyManager and broadcasting each change. It
 * checks the player's state, the spoken pausing, resuming and rewinding cues, and the on_call
 * preference. It also checks that MainService is started again with the HFACT extra once the call
 * ends.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;

import com.dc.android.media.AudioPlayer;
import com.dc.android.media.AudioPlayer.AudioPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;

/** Job 14: a phone call pauses the narration, which rewinds and plays again after the call. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

	/**
	 * The broadcast carries no state extra, so the state is set on the shadow first for any
	 * receiver that asks TelephonyManager.
	 */
	private static void phone(int state) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void callPausesAndItsEndRewindsAfterTheDelay() throws Exception {
		App app = App.launch(true);
		App.prefs().edit().putBoolean("hfAct_pref", true).commit();
		app.switchOn();
		AudioPlayer player = AudioPlayer.getInstance();
		Host.receiveSms("5550001", "a message");
		Host.waitFor(() -> Host.played.contains(Host.source("lastMessage")));

		phone(TelephonyManager.CALL_STATE_RINGING);
		Host.waitFor(() -> player.getState() == AudioPlayerState.PAUSED && Host.played.contains(Host.source(R.raw.pausing)));
		assertTrue(App.prefs().getBoolean("on_call", false));
		phone(TelephonyManager.CALL_STATE_OFFHOOK);
		Host.waitFor(() -> true);
		assertEquals(AudioPlayerState.PAUSED, player.getState());
		// a second pause during the call keeps it paused
		player.pause();
		// The resuming cue plays, yet the player stays paused while the call lasts.
		Host.waitFor(() -> Host.played.contains(Host.source(R.raw.resuming)));
		assertEquals(AudioPlayerState.PAUSED, player.getState());

		// The time is taken before the idle change, so the later check shows the rewind came at
		// least 3000 ms after the call ended.
		long ended = System.currentTimeMillis();
		phone(TelephonyManager.CALL_STATE_IDLE);
		// Peeking reads the started service's intent without taking it off the queue.
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		assertEquals(MainService.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("HFACT", false));
		Host.waitFor(() -> Host.played.contains(Host.source(R.raw.rewinding)));
		assertTrue(System.currentTimeMillis() - ended >= 3000);
		assertEquals(AudioPlayerState.PLAYING, player.getState());
		// paused again with no call, a second pause plays the message on to its end
		Host.waitFor(() -> ReflectionHelpers.<MediaPlayer>getField(player, "mediaPlayer").isPlaying());
		player.pause();
		Host.waitFor(() -> player.getState() == AudioPlayerState.PAUSED);
		player.pause();
		Host.waitFor(() -> player.getState() == AudioPlayerState.STOPPED);
	}
}
