/*
 * Sends a text in three states: app off, read_sms_pref false, and eula false after switching on.
 * Each time it expects no started service and no narration.
 */
package com.dc.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.NarrationServer;

/** Job 4: no text is read while the app is off, reading texts is off, or the licence is not accepted. */
@RunWith(RobolectricTestRunner.class)
public class SmsIgnoredTest {

	/**
	 * Makes two checks: the text queued no service, and running any started services still leaves
	 * the stub server with no narrations.
	 */
	private static void assertNotRead() throws Exception {
		Host.receiveSms("5550001", "not for reading");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		Host.runStartedServices();
		assertTrue(NarrationServer.narrations.isEmpty());
	}

	@Test
	public void textsAreNotReadWhenOffDisabledOrUnlicensed() throws Exception {
		App app = App.launch(true);
		assertNotRead();

		app.switchOn();
		App.prefs().edit().putBoolean("read_sms_pref", false).commit();
		assertNotRead();

		// read_sms_pref is set back to true, so only the licence flag can account for the text not
		// being read.
		App.prefs().edit().putBoolean("read_sms_pref", true).putBoolean("eula", false).commit();
		assertNotRead();
	}
}
