/*
 * Stops the stub narration server and sends texts while the app is on. The first failed narration
 * plays the internet-unstable notice once and sets int_unstable. A second failure does not replay
 * it. After the server restarts, a successful narration clears the flag, and the notice still
 * counts one play.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.NarrationServer;

/** Job 4: an unreachable narration service is announced once, until it answers again. */
@RunWith(RobolectricTestRunner.class)
public class ServiceUnreachableTest {

	@Test
	public void unstableInternetIsAnnouncedOnceAndClearedBySuccess() throws Exception {
		App app = App.launch(true);
		app.switchOn();
		String notice = Host.source(R.raw.internet_unstable);
		NarrationServer.stop();

		Host.receiveSms("5550001", "lost");
		// Waiting for IDLE as well as for the notice makes sure the failed attempt has fully ended
		// before the flag is read.
		Host.waitFor(() -> Host.played.contains(notice) && app.application().getState() == MainApplication.AppState.IDLE);
		assertTrue(App.prefs().getBoolean("int_unstable", false));

		Host.receiveSms("5550001", "lost again");
		Host.runStartedServices();
		Host.waitFor(() -> app.application().getState() == MainApplication.AppState.IDLE);
		// One play across two failures: while int_unstable stays set, the notice is not given
		// again.
		assertEquals(1, Collections.frequency(Host.played, notice));

		NarrationServer.start();
		Host.receiveSms("5550001", "found");
		Host.waitFor(() -> NarrationServer.narrations.size() == 1);
		Host.waitFor(() -> app.application().getState() == MainApplication.AppState.IDLE);
		assertFalse(App.prefs().getBoolean("int_unstable", true));
		assertEquals(1, Collections.frequency(Host.played, notice));
	}
}
