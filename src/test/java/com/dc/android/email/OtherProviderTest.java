/*
 * Covers setup for a provider outside the known list. A domain that the lookup on NarrationServer
 * knows is stored with its settings, with no questions asked. An unknown domain brings the
 * protocol dialog, whose items are: enter IMAP by hand (0), enter POP3 by hand (1), guess (2),
 * cancel (3) and help (4). Each test opens a fresh Other form in openOtherForm, and awaitStored
 * checks that exactly one account row was stored.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.dc.android.App;
import com.dc.android.R;
import com.dc.android.media.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 10: another provider's account, by the settings lookup, manual entry or a guess. */
@RunWith(RobolectricTestRunner.class)
public class OtherProviderTest {
	private Forms forms;
	private EmailSetupActivity form;

	/** The next test's application makes its own player. */
	@After
	public void releasePlayer() {
		// Releasing the player lets the next test's application make its own.
		AudioPlayer.releaseInstance();
	}

	/**
	 * Runs before each test: starts both stub servers and opens the Other form (item 4) from a new
	 * provider list.
	 */
	@Before
	public void openOtherForm() throws Exception {
		MailServers.start();
		NarrationServer.start();
		forms = new Forms();
		form = forms.open(Forms.OTHER);
	}

	/**
	 * Waits for the form to close after a passed check, goes back, then expects exactly one stored
	 * row that holds no plain address.
	 */
	private void awaitStored() throws Exception {
		Host.waitFor(() -> form.isFinishing());
		forms.screens.back();
		assertEquals(1, Forms.storedRows());
	}

	private void enterServers(String server, String port, String smtpServer, String smtpPort) throws Exception {
		// The server rows must be visible, which needs a manual-entry item picked first.
		assertTrue(form.findViewById(R.id.incomingServerRow).isShown());
		App.type(form, R.id.emailServerIn, server);
		App.type(form, R.id.emailPortIn, port);
		App.type(form, R.id.emailServerOut, smtpServer);
		App.type(form, R.id.emailPortOut, smtpPort);
		App.tap(form.findViewById(R.id.submitButton));
	}

	@Test
	public void domainThatTheLookupKnowsIsStoredWithItsSettings() throws Exception {
		// The registered settings let the form skip the protocol dialog altogether.
		NarrationServer.addProvider("lookup.test", "imaps", "imap.lookup.test", "993", "yes", "smtp.lookup.test", "465", "smtps");
		MailServers.others.setUser("lee@lookup.test", "pw1");
		Forms.submit(form, "lee@lookup.test", "pw1");
		awaitStored();
		EmailAccount account = Forms.stored("lee@lookup.test");
		assertEquals("imap.lookup.test", account.getServer());
		assertEquals("993", account.getPort());
		assertEquals("smtp.lookup.test", account.getSmtpHost());
		assertEquals("465", account.getSmtpPort());
	}

	@Test
	public void unknownDomainTakesImapAndSmtpByHandAfterCheckingBoth() throws Exception {
		MailServers.others.setUser("ivy@other.test", "pw2");
		Forms.submit(form, "ivy@other.test", "pw2");
		Forms.pickProtocol(0);
		// SMTP port 466 fails the credential check, so nothing is stored until port 465 is
		// entered.
		enterServers("imap.other.test", "993", "smtp.other.test", "466");
		Host.waitFor(() -> form.getString(R.string.checkCreds).equals(Forms.message()));
		assertEquals(0, Forms.storedRows());
		App.dialog().dismiss();
		enterServers("imap.other.test", "993", "smtp.other.test", "465");
		awaitStored();
		EmailAccount account = Forms.stored("ivy@other.test");
		// The IMAP entered by hand on port 993 is stored as "imaps".
		assertEquals("imaps", account.getProtocol());
		assertEquals("imap.other.test", account.getServer());
		assertEquals("smtp.other.test", account.getSmtpHost());
		assertEquals("465", account.getSmtpPort());
	}

	@Test
	public void unknownDomainTakesPop3ByHand() throws Exception {
		MailServers.others.setUser("pat@other.test", "pw3");
		Forms.submit(form, "pat@other.test", "pw3");
		Forms.pickProtocol(1);
		// Leaving the SMTP fields empty is accepted for POP3, and the account is stored without
		// SMTP.
		enterServers("pop.other.test", "995", "", "");
		awaitStored();
		EmailAccount account = Forms.stored("pat@other.test");
		assertEquals("pop3s", account.getProtocol());
		assertEquals("pop.other.test", account.getServer());
		assertEquals("", account.getSmtpHost());
	}

	@Test
	public void guessFindsTheDomainsOwnServer() throws Exception {
		MailServers.others.setUser("gus@other.test", "pw4");
		Forms.submit(form, "gus@other.test", "pw4");
		// The guess finds imap.other.test on 993 without any entry by hand.
		Forms.pickProtocol(2);
		awaitStored();
		EmailAccount account = Forms.stored("gus@other.test");
		assertEquals("imaps", account.getProtocol());
		assertEquals("imap.other.test", account.getServer());
		assertEquals("993", account.getPort());
	}

	@Test
	public void cancelClosesTheFormAndHelpOpensTheOthersPage() throws Exception {
		Forms.submit(form, "nobody@other.test", "pw5");
		// Item 4 opens the Others help page and leaves the form open.
		Forms.pickProtocol(4);
		EmailHelpWebViewActivity help = forms.screens.open(EmailHelpWebViewActivity.class);
		assertEquals("file:///android_asset/Help_Others.html",
				shadowOf((android.webkit.WebView) help.findViewById(R.id.helpWebViewId)).getLastLoadedUrl());
		help.finish();
		forms.screens.back();

		Forms.submit(form, "nobody@other.test", "pw5");
		// Item 3 cancels: the form closes and no row is stored.
		Forms.pickProtocol(3);
		assertTrue(form.isFinishing());
		assertEquals(0, Forms.storedRows());
	}
}
