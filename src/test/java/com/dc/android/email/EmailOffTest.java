package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dc.android.App;
import com.dc.android.MainApplication.AppButtonStatus;
import com.dc.android.R;
import com.dc.android.media.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 5: turning the app off stops the checks and drops the e-mails waiting to be read. */
@RunWith(RobolectricTestRunner.class)
public class EmailOffTest {

	private static boolean checking() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Email Worker") && t.isAlive());
	}

	@Test
	public void offStopsTheSchedulerAndClearsTheQueue() throws Exception {
		MailServers.start();
		MailServers.others.setUser("dan@other.test", "pw");
		App app = Mail.onWithGmail(Mail.account("dan@other.test", "pw", "imap", "imap.other.test", "993"));

		// two new e-mails, one in each account: the second waits while the first is read
		Mail.deliver(MailServers.providers, "ann@gmail.com", "Bob <bob@other.test>", "First", "one", Mail.HOUR);
		Mail.deliver(MailServers.others, "dan@other.test", "Eve <eve@other.test>", "Second", "two", Mail.HOUR);
		App.tap(app.view(R.id.check_now_button));
		Host.waitFor(() -> Host.played.contains(Host.source("lastMessage")));
		App.tap(app.view(R.id.off_button));
		Host.waitFor(() -> app.application().getOnOffButtonStatus() == AppButtonStatus.INACTIVE && !checking());
		Host.waitFor(() -> AudioPlayer.getInstance().getState() == AudioPlayer.AudioPlayerState.STOPPED);
		assertEquals(1, NarrationServer.narrations.size());
		assertEquals("First", NarrationServer.narrations.get(0).form.get("subject"));

		// on again: a new session, whose first pass only records
		app.switchOn();
		Mail.awaitCheck(app);
		assertEquals(1, NarrationServer.narrations.size());
		assertFalse(App.prefs().getBoolean("new_source_session", true));
	}
}
