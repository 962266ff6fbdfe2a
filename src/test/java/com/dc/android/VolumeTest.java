package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.dc.android.media.AudioPlayer;
import com.dc.android.media.AudioPlayer.AudioPlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import stubs.Host;

/** Job 14: volume keys set the app's or the system's volume; audio focus follows the screens. */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {

	static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** The user presses a volume key until the music volume is this. */
	static void volumeKeys(int volume) throws Exception {
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		Host.runStartedServices();
	}

	@Test
	public void volumeIsStoredAsTheSituationSaysAndFocusFollowsTheScreens() throws Exception {
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		App app = App.launch(true);
		ShadowAudioManager shadowAudio = shadowOf(audio());
		assertNotNull(shadowAudio.getLastAudioFocusRequest());
		assertEquals(3, App.prefs().getInt("system_media_volume", -1));

		volumeKeys(6); // the app shows
		assertEquals(6, App.prefs().getInt("app_media_volume", -1));

		// the user leaves the app: focus is given back and the system volume restored
		app.launched.pause().stop();
		Host.waitFor(() -> shadowAudio.getLastAbandonedAudioFocusListener() != null);
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(6, App.prefs().getInt("app_media_volume", -1));
		// and comes back: the app's volume again
		app.launched.restart().resume();
		assertEquals(6, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

		app.switchOn();
		App.tap(app.view(R.id.user_guide_button));
		app.screens.open(UserGuideActivity.class);
		Host.receiveSms("5550001", "while the guide shows");
		Host.waitFor(() -> Host.played.contains(Host.source("lastMessage")));
		volumeKeys(9); // a message plays
		assertEquals(9, App.prefs().getInt("app_media_volume", -1));

		Host.waitFor(() -> AudioPlayer.getInstance().getState() == AudioPlayerState.STOPPED);
		volumeKeys(4); // nothing plays and the app doesn't show
		assertEquals(4, App.prefs().getInt("system_media_volume", -1));
		assertEquals(9, App.prefs().getInt("app_media_volume", -1));

		Context context = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		Host.waitFor(() -> App.prefs().getBoolean("on_call", false));
		volumeKeys(1); // during a call
		assertEquals(4, App.prefs().getInt("system_media_volume", -1));
		assertEquals(9, App.prefs().getInt("app_media_volume", -1));
	}

}
