/*
 * Checks the on/off cycle of the main screen. Switching on plays the on sound, stores on_off_pref
 * and swaps which button is shown. Switching off plays the off sound, and a text waiting in the
 * queue is then never narrated. The test then sets the music stream to zero and sends the
 * volume-changed broadcast. After that, a tap on On is refused with a toast and the app stays
 * inactive.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.dc.android.MainApplication.AppButtonStatus;
import com.dc.android.media.NarratorMessageProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Queue;

import stubs.Host;
import stubs.NarrationServer;

/** Job 3: the On and Off buttons switch the app through MainService. */
@RunWith(RobolectricTestRunner.class)
public class OnOffTest {

	@Test
	public void onAndOffFollowTheButtonsAndZeroVolumeRefusesOn() throws Exception {
		App app = App.launch(true);
		View on = app.view(R.id.on_button);
		View off = app.view(R.id.off_button);
		assertEquals(AppButtonStatus.INACTIVE, app.application().getOnOffButtonStatus());

		app.switchOn();
		Host.waitFor(() -> Host.played.contains(Host.source(R.raw.lnd_on)));
		assertTrue(App.prefs().getBoolean("on_off_pref", false));
		assertEquals(app.main.getString(R.string.dc_is_on), ShadowToast.getTextOfLatestToast());
		assertTrue(off.isShown() && off.isEnabled());
		assertFalse(on.isShown());
		assertEquals(app.main.getString(R.string.readTextsOnly), ((TextView) app.view(R.id.status_display)).getText().toString());

		// a text arriving while another plays waits in the queue; Off drops it
		Host.receiveSms("5550001", "first");
		// The first text must already be playing when the second arrives; otherwise the second
		// would not wait in the queue.
		Host.waitFor(() -> Host.played.contains(Host.source("lastMessage")));
		Host.receiveSms("5550001", "second");
		// SMSQueue is a private field, so it is read by reflection. A size of 1 means the second
		// text is waiting rather than being narrated.
		Host.waitFor(() -> ReflectionHelpers.<Queue<?>>getField(NarratorMessageProcessor.INSTANCE, "SMSQueue").size() == 1);
		App.tap(off);
		Host.waitFor(() -> app.application().getOnOffButtonStatus() == AppButtonStatus.INACTIVE);
		Host.waitFor(() -> Host.played.contains(Host.source(R.raw.lnd_off)));
		assertFalse(App.prefs().getBoolean("on_off_pref", true));
		assertEquals(app.main.getString(R.string.dc_is_off), ShadowToast.getTextOfLatestToast());
		assertTrue(on.isShown() && on.isEnabled());
		assertFalse(off.isShown());
		app.switchOn();
		Host.receiveSms("5550001", "third");
		// Two narrations, the first text and the third. If Off had not dropped the queued second
		// text, it would show up here as well and the index check would fail.
		Host.waitFor(() -> NarrationServer.narrations.size() == 2);
		assertEquals("third", NarrationServer.narrations.get(1).form.get("body"));
		App.tap(off);
		Host.waitFor(() -> app.application().getOnOffButtonStatus() == AppButtonStatus.INACTIVE);

		// the volume turned down to 0 while the app shows: On is refused
		((AudioManager) app.main.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		// runStartedServices lets any service started by the broadcast finish, so the stored app
		// volume is 0 before On is tapped.
		app.main.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
		Host.runStartedServices();
		assertEquals(0, App.prefs().getInt("app_media_volume", -1));
		assertEquals(app.main.getString(R.string.no_volume), ShadowToast.getTextOfLatestToast());
		App.tap(on);
		// The refusal toast appears as part of the tap. waitFor(() -> true) then drains pending
		// work, so a delayed switch-on would show in the checks below.
		assertEquals(app.main.getString(R.string.no_volume_on_start), ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> true);
		assertEquals(AppButtonStatus.INACTIVE, app.application().getOnOffButtonStatus());
		assertFalse(App.prefs().getBoolean("on_off_pref", true));
	}
}
