/*
 * Drives the setup form with bad fields. For each case it checks the dialog message and that no
 * account row was stored. The Gmail form tests the address and password; the other-provider form
 * tests the server rows shown after the protocol dialog.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dc.android.App;
import com.dc.android.R;
import com.dc.android.media.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MailServers;

/** Job 10: the setup form's field checks, each with the message the code picks; nothing is checked. */
@RunWith(RobolectricTestRunner.class)
public class FieldChecksTest {

	/**
	 * Dismissing the dialog matters: the next submit's message is then read from the new dialog.
	 */
	private static void assertRefused(EmailSetupActivity form, int message) {
		assertEquals(form.getString(message), Forms.message());
		assertEquals(0, Forms.storedRows());
		App.dialog().dismiss();
	}

	/** The next test's application makes its own player. */
	@After
	public void releasePlayer() {
		AudioPlayer.releaseInstance();
	}

	@Test
	public void addressAndPasswordAreChecked() throws Exception {
		EmailSetupActivity form = new Forms().open(Forms.GMAIL);
		Forms.submit(form, "", "secret");
		assertRefused(form, R.string.emailAddressMissing);
		Forms.submit(form, "ann@gmail", "secret");
		assertRefused(form, R.string.emailAddressInvalid);
		// A password of one space counts as missing.
		Forms.submit(form, "ann@gmail.com", " ");
		assertRefused(form, R.string.emailPasswordMissing);
		// With both fields empty, the address is checked first.
		Forms.submit(form, "", "");
		assertRefused(form, R.string.emailAddressMissing);
	}

	@Test
	public void shownServerRowsAreChecked() throws Exception {
		MailServers.start();
		EmailSetupActivity form = new Forms().open(Forms.OTHER);
		Forms.submit(form, "zed@other.test", "secret");
		// Picking item 0 of the protocol dialog shows the server rows; the form stays open.
		Forms.pickProtocol(0);
		assertFalse(form.isFinishing());
		// Each row fixes the fields it does not test. A server name without a dot, such as "imap",
		// is invalid. An SMTP server without a port is refused for the port, and a port without a
		// server is refused for the server.
		String[][] cases = {
				// incoming server, port, SMTP server, port, message
				{ "", "993", "", "", "incomingServerMissing" },
				{ "imap", "993", "", "", "incomingServerInvalid" },
				{ "imap.other.test", "", "", "", "incomingPortMissing" },
				{ "imap.other.test", "99a", "", "", "incomingPortInvalid" },
				{ "imap.other.test", "993", "smtp.other.test", "", "outgoingPortMissing" },
				{ "imap.other.test", "993", "smtp.other.test", "4x5", "outgoingPortInvalid" },
				{ "imap.other.test", "993", "", "465", "outgoingServerMissing" },
				{ "imap.other.test", "993", "smtp", "465", "outgoingServerInvalid" } };
		for (String[] c : cases) {
			App.type(form, R.id.emailServerIn, c[0]);
			App.type(form, R.id.emailPortIn, c[1]);
			App.type(form, R.id.emailServerOut, c[2]);
			App.type(form, R.id.emailPortOut, c[3]);
			App.tap(form.findViewById(R.id.submitButton));
			// getIdentifier turns the message name in the last column into its string resource id.
			assertRefused(form, form.getResources().getIdentifier(c[4], "string", form.getPackageName()));
		}
	}
}
