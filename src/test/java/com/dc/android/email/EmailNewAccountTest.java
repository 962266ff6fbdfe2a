/*
 * Checks that an account added through the setup screens while the app is on does not read mail
 * that is already in its inbox. Mail that arrives after that is read.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 5: an account added while the app is on reads none of the mail already in it. */
@RunWith(RobolectricTestRunner.class)
public class EmailNewAccountTest {

	@Test
	public void mailAlreadyThereIsNotReadButNewMailIs() throws Exception {
		MailServers.start();
		MailServers.providers.setUser("cat@gmail.com", "pw");
		// This mail lies in the inbox before the account is added.
		Mail.deliver(MailServers.providers, "cat@gmail.com", "Dan <dan@other.test>", "Yesterday", "old", 2 * Mail.HOUR);
		App app = Mail.onWithGmail();

		EmailEditActivity list = (EmailEditActivity) app.tab(2);
		App.tap(list.findViewById(R.id.add_email_button));
		EmailProviderListActivity providers = app.screens.open(EmailProviderListActivity.class);
		// Item 0 is the Gmail form (Forms.GMAIL).
		shadowOf(providers.getListView()).performItemClick(0);
		EmailSetupActivity form = app.screens.open(EmailSetupActivity.class);
		Forms.submit(form, "cat@gmail.com", "pw");
		// The form finishes only once its account check has passed.
		Host.waitFor(() -> form.isFinishing());
		app.screens.back();
		app.tab(0);

		Mail.checkNow(app);
		// The first check after the account is added only records the mail already there.
		assertTrue(NarrationServer.narrations.isEmpty());

		Mail.deliver(MailServers.providers, "cat@gmail.com", "Eve <eve@other.test>", "Today", "new", Mail.HOUR);
		Mail.checkNow(app);
		Host.waitFor(() -> NarrationServer.narrations.size() == 1);
		assertEquals("Today", NarrationServer.narrations.get(0).form.get("subject"));
	}
}
