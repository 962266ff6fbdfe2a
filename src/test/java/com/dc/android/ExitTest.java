/*
 * Stops MainService straight from the main activity and runs the started services. It then checks
 * the service flag, the stored off state, that both activities are finishing and that the process
 * was killed.
 */
package com.dc.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import stubs.Host;

/** Job 15: stopping MainService closes the main screen and switches the app off. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void stoppingTheServiceClosesTheMainScreen() throws Exception {
		App app = App.launch(true);
		app.switchOn();
		app.main.stopService(new Intent(app.main, MainService.class));
		Host.runStartedServices();

		assertFalse(MainService.SERVICE_STARTED);
		// The read defaults to true, so the check passes only if false was actually stored.
		assertFalse(App.prefs().getBoolean("on_off_pref", true));
		assertTrue(app.main.isFinishing());
		assertTrue(app.tabs.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
