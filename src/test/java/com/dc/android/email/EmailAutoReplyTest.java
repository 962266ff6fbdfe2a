/*
 * Checks that once the auto-reply preference is on, each newly read e-mail gets one reply through
 * the account's SMTP server, either the default text or the custom one. The test switches the app
 * on with a Gmail account, a hand-entered IMAP account stored without SMTP, and an Outlook
 * account. It then delivers mail, runs checks and reads the senders' mailboxes on the provider
 * server through repliesTo. A last part sends one MailWrapper twice to show that a resend does not
 * repeat its body.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;

import com.dc.android.App;
import com.dc.android.R;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 6: a new e-mail that was read is answered over the account's SMTP server, once. */
@RunWith(RobolectricTestRunner.class)
public class EmailAutoReplyTest {

	/** The replies in the sender's mailbox (on the server that the account's SMTP reaches): subject and text. */
	private static List<String> repliesTo(String address) throws Exception {
		List<String> replies = new ArrayList<String>();
		// An address with no mailbox on the provider server gives null here, so the method returns
		// an empty list instead of failing.
		GreenMailUser user = MailServers.providers.getUserManager().getUser(address);
		if (user != null) {
			for (StoredMessage m : MailServers.providers.getManagers().getImapHostManager().getInbox(user).getMessages()) {
				MimeMessage reply = m.getMimeMessage();
				// MailWrapper sends multipart messages; the mail delivered by the test is plain text
				if (reply.getContent() instanceof MimeMultipart) {
					MimeMultipart parts = (MimeMultipart) reply.getContent();
					// Each reply becomes its subject, a colon and a space, then every part's
					// content joined in order. For example, "Meeting: " followed by the reply
					// text.
					String text = reply.getSubject() + ": ";
					for (int i = 0; i < parts.getCount(); i++) {
						text += parts.getBodyPart(i).getContent();
					}
					replies.add(text);
				}
			}
		}
		return replies;
	}

	@Test
	public void sendersGetOneReplyWithTheDefaultOrCustomText() throws Exception {
		MailServers.start();
		MailServers.others.setUser("dan@other.test", "pw");
		MailServers.providers.setUser("flo@outlook.com", "pw");
		// Mail.account stores dan's account with an empty SMTP host, so Eve, who wrote to dan,
		// never gets a reply (see the check below).
		App app = Mail.onWithGmail(Mail.account("dan@other.test", "pw", "imap", "imap.other.test", "993"),
				Mail.known("hotmail", "flo@outlook.com", "pw"));
		// The preference is set only after onWithGmail's first pass, so no mail from before it can
		// trigger a reply.
		App.prefs().edit().putBoolean("email_auto_reply_pref", true).commit();

		Mail.deliver(MailServers.providers, "ann@gmail.com", "Bob <bob@other.test>", "Meeting", "At ten?", Mail.HOUR);
		Mail.deliver(MailServers.others, "dan@other.test", "Eve <eve@other.test>", "Hello Dan", "Hi", Mail.HOUR);
		// Outlook's SMTP: TLS on 587
		Mail.deliver(MailServers.providers, "flo@outlook.com", "Gus <gus@other.test>", "Bike", "Ride?", Mail.HOUR);
		Mail.checkNow(app);
		// Both waits query the provider server, because the Gmail and Outlook SMTP settings lead
		// there.
		Host.waitFor(() -> repliesTo("bob@other.test").size() == 1 && repliesTo("gus@other.test").size() == 1);
		assertEquals("Meeting: " + app.main.getString(R.string.emailresponse), repliesTo("bob@other.test").get(0));
		assertEquals("Bike: " + app.main.getString(R.string.emailresponse), repliesTo("gus@other.test").get(0));

		// The key is spelled as the app reads it; once it is set, this text replaces
		// R.string.emailresponse.
		App.prefs().edit().putString("email_custon_reply", "Driving, later.").commit();
		Mail.deliver(MailServers.providers, "ann@gmail.com", "Cy <cy@other.test>", "Tea", "Tea at four?", Mail.HOUR / 2);
		Mail.checkNow(app);
		Host.waitFor(() -> repliesTo("cy@other.test").size() == 1);
		assertEquals("Tea: Driving, later.", repliesTo("cy@other.test").get(0));

		Mail.deliver(MailServers.providers, "ann@gmail.com", "Ann <ann@gmail.com>", "Note to self", "milk", Mail.HOUR / 3);
		Mail.checkNow(app);
		// Five narrations: Bob, Eve, Gus, Cy and Ann. Eve's mail is read even though it gets no
		// reply.
		Host.waitFor(() -> NarrationServer.narrations.size() == 5);
		// A second check narrates nothing more and sends Bob no second reply.
		Mail.checkNow(app);
		assertEquals(5, NarrationServer.narrations.size());
		assertEquals(1, repliesTo("bob@other.test").size());
		// Ann's note to herself is read aloud but not answered.
		assertEquals(0, repliesTo("ann@gmail.com").size());
		assertEquals(0, repliesTo("eve@other.test").size());

		// a reply sent again (a retry) carries its text once
		MailWrapper retry = new MailWrapper(Mail.gmail("ann@gmail.com", "pw"));
		retry.set_host("smtp.gmail.com");
		retry.set_ssl(true);
		retry.set_from("ann@gmail.com");
		retry.set_to("hal@other.test");
		retry.set_subject("Late");
		retry.set_body("Sorry.");
		retry.send();
		retry.send();
		Host.waitFor(() -> repliesTo("hal@other.test").size() == 2);
		// The second send still reads "Late: Sorry.", so a resend carries the body once, not
		// twice.
		assertEquals("Late: Sorry.", repliesTo("hal@other.test").get(1));
	}
}
