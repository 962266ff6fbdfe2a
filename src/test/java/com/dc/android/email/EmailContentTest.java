/*
 * Checks how a mail's body is narrated. A multipart mail with a JPEG attachment is narrated as the
 * attachment notice, a space, then its text. An empty body is narrated as R.string.emptyEmailBody.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.activation.DataHandler;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 5: an attachment is announced before the text; an empty text is read as such. */
@RunWith(RobolectricTestRunner.class)
public class EmailContentTest {

	@Test
	public void attachmentNoticeAndEmptyBody() throws Exception {
		// onWithGmail returns after the session's first pass, so the mail below counts as new.
		App app = Mail.onWithGmail();

		MimeMessage withFile = Mail.message("Bob <bob@other.test>", "ann@gmail.com", "Photos", Mail.HOUR);
		MimeMultipart parts = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Here they are");
		parts.addBodyPart(text);
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2, 3 }, "image/jpeg")));
		file.setFileName("beach.jpg");
		parts.addBodyPart(file);
		withFile.setContent(parts);
		// Delivered unseen so that the check reads it.
		Mail.deliver(MailServers.providers, "ann@gmail.com", withFile, false);
		Mail.checkNow(app);
		Host.waitFor(() -> NarrationServer.narrations.size() == 1);
		// The expected body is the attachment notice, one space, then the text part. Trimming
		// drops any whitespace around it.
		assertEquals(app.main.getString(R.string.emailHasAttachment) + " Here they are",
				NarrationServer.narrations.get(0).form.get("body").trim());

		// Sent half an hour ago, so it is newer than the Photos mail.
		Mail.deliver(MailServers.providers, "ann@gmail.com", "Cy <cy@other.test>", "Empty", "", Mail.HOUR / 2);
		Mail.checkNow(app);
		Host.waitFor(() -> NarrationServer.narrations.size() == 2);
		assertEquals(app.main.getString(R.string.emptyEmailBody), NarrationServer.narrations.get(1).form.get("body").trim());
	}
}
