/*
 * Stores four accounts directly through EmailAccountDbHelper, then checks several things. The list
 * disables Add and shows 4/4. Opening the setup form the way the e-mail prompt does raises the
 * overLimit dialog and finishes the form on confirm. Editing the fourth account through Add SMTP
 * is not blocked, and it saves that account's SMTP host without adding a row.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.MailServers;

/** Job 10: no more than four accounts; a stored one can still be edited. */
@RunWith(RobolectricTestRunner.class)
public class AccountLimitTest {

	@Test
	public void fourAccountsDisableAddAndTheFormRefuses() throws Exception {
		App app = App.launch(true);
		EmailAccountDbHelper db = new EmailAccountDbHelper(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 3; i++) {
			db.storeEmailSetup(Mail.gmail("user" + i + "@gmail.com", "pw"));
		}
		// The fourth account is stored without SMTP settings, so it is the one Add SMTP is later
		// tried on.
		db.storeEmailSetup(Mail.account("user4@gmail.com", "pw", "imaps", "imap.gmail.com", "993"));

		EmailEditActivity list = (EmailEditActivity) app.tab(2);
		assertFalse(list.findViewById(R.id.add_email_button).isEnabled());
		assertTrue(((TextView) list.findViewById(R.id.header_title)).getText().toString().endsWith("(4/4)"));

		// the e-mail setup prompt's way to the form
		EmailSetupActivity form = new Forms().open(Forms.GMAIL);
		// The limit dialog is already open right after the form opens, before anything is typed.
		assertEquals(form.getString(R.string.overLimit), shadowOf(App.dialog()).getTitle().toString());
		assertEquals(form.getString(R.string.emailLimit), Forms.message());
		App.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());

		// Add SMTP edits a stored account: no limit, and the account gets its SMTP server
		MailServers.start();
		MailServers.providers.setUser("user4@gmail.com", "pw");
		// Item 3 is the fourth stored account, the one without an SMTP server.
		shadowOf(Forms.laidOut(list.getListView())).performItemClick(3);
		App.tap(app.screens.open(EmailShowActivity.class).findViewById(R.id.setup_smtp_button));
		EmailSetupActivity edit = app.screens.open(EmailSetupActivity.class);
		// No limit dialog appears, because editing a stored account is not adding a fifth one.
		assertNull(App.dialog());
		App.type(edit, R.id.emailPassword, "pw");
		App.tap(edit.findViewById(R.id.submitButton));
		Host.waitFor(() -> edit.isFinishing());
		// Still four rows, so the edit updated the existing account rather than inserting a new
		// one.
		assertEquals(4, Forms.storedRows());
		assertEquals("smtp.gmail.com", Forms.stored("user4@gmail.com").getSmtpHost());
	}
}
