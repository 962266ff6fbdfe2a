/*
 * Checks IMAP reading across a session. The first pass after switching on only records and clears
 * new_source_session. Later checks narrate only mail that is unseen and newer than what was
 * recorded, newest first, with the body cut to its first 50 words. A further check reads nothing
 * again.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dc.android.App;
import com.dc.android.media.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 5: every new mail of an IMAP account is read aloud; the first pass of a session only records. */
@RunWith(RobolectricTestRunner.class)
public class EmailReadTest {

	@Test
	public void onlyNewUnreadMailIsReadAfterTheFirstPass() throws Exception {
		MailServers.start();
		MailServers.providers.setUser("ann@gmail.com", "pw");
		// Delivered before launch, so the first pass records it.
		Mail.deliver(MailServers.providers, "ann@gmail.com", "Old Friend <old@other.test>", "Old news", "old", 3 * Mail.HOUR);
		App app = App.launch(true);
		Mail.store(app, Mail.gmail("ann@gmail.com", "pw"));

		app.switchOn();
		Mail.awaitCheck(app);
		assertTrue(NarrationServer.narrations.isEmpty());
		assertFalse(App.prefs().getBoolean("new_source_session", true));

		StringBuilder words = new StringBuilder();
		// Sixty words, "word1 " through "word60 ", to show where the body is cut.
		for (int i = 1; i <= 60; i++) {
			words.append("word").append(i).append(' ');
		}
		Mail.deliver(MailServers.providers, "ann@gmail.com", "Bob Smith <bob@other.test>", "Lunch", words.toString(), Mail.HOUR);
		MimeMessage seen = Mail.message("Seen Sender <seen@other.test>", "ann@gmail.com", "Already read", Mail.HOUR / 2);
		seen.setText("seen");
		// Delivered with the SEEN flag, so it is never narrated.
		Mail.deliver(MailServers.providers, "ann@gmail.com", seen, true);
		// Unseen but sent four hours ago, which is older than the recorded mail, so it is skipped;
		// only two narrations follow.
		Mail.deliver(MailServers.providers, "ann@gmail.com", "Late Mail <late@other.test>", "Older than the newest", "late", 4 * Mail.HOUR);

		Mail.deliver(MailServers.providers, "ann@gmail.com", "Cat Jones <cat@other.test>", "Tea", "tea", Mail.HOUR / 6);

		Mail.checkNow(app);
		// Both narrated mails end by playing the lastMessage sound, so the wait counts two of
		// those plays.
		Host.waitFor(() -> Collections.frequency(Host.played, Host.source("lastMessage")) == 2
				&& AudioPlayer.getInstance().getState() == AudioPlayer.AudioPlayerState.STOPPED);
		assertEquals(2, NarrationServer.narrations.size());
		Map<String, String> form = NarrationServer.narrations.get(1).form;
		// Tea, sent ten minutes ago, is narrated before Lunch, sent an hour ago.
		assertEquals("Tea", NarrationServer.narrations.get(0).form.get("subject"));
		assertEquals("EMAIL", form.get("type"));
		assertEquals("Bob Smith", form.get("senderAlias"));
		assertEquals("Lunch", form.get("subject"));
		// The expected body ends just before "word51", so it holds words 1 to 50.
		assertEquals(words.substring(0, words.indexOf("word51")).trim(), form.get("body").trim());

		Mail.checkNow(app);
		assertEquals(2, NarrationServer.narrations.size());
	}
}
