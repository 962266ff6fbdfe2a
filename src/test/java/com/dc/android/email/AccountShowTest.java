/*
 * Seeds a version 4 database whose accounts table already has SMTPHOST, stores one account with no
 * SMTP server and opens it from the e-mail tab. The password is then changed and SMTP is added
 * through the setup form, which returns to the details screen now showing the SMTP host. Finally
 * the account is deleted after confirmation, leaving an empty list at 0/4. The stub mail servers
 * accept first the old password and then the new one, so each server check follows the stored
 * credentials.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.MailServers;

/** Job 11: an account is shown, its password changed, SMTP added, and it is deleted. */
@RunWith(RobolectricTestRunner.class)
public class AccountShowTest {

	/**
	 * The details text view holds the address, the incoming host and the SMTP line, in that order,
	 * one per line.
	 */
	private static String details(EmailShowActivity show) {
		return ((TextView) show.findViewById(R.id.email_dialog_text)).getText().toString();
	}

	@Test
	public void accountIsShownChangedGivenSmtpAndDeleted() throws Exception {
		MailServers.start();
		MailServers.providers.setUser("bea@gmail.com", "old-pw");
		// the database of a version 4 install whose accounts table already has SMTPHOST
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("DCDB", 0, null);
		// SMTPHOST is already present, so opening the database must cope with a table that has
		// only part of the SMTP columns.
		old.execSQL("CREATE TABLE accounts (EMAIL TEXT unique, PASSWORD TEXT, PROTOCOL TEXT, HOST TEXT, PORT TEXT, SMTPHOST TEXT, SSL TEXT)");
		old.setVersion(4);
		old.close();
		App app = App.launch(true);
		// stored by a version of the app that had no SMTP settings yet
		new EmailAccountDbHelper(RuntimeEnvironment.getApplication())
				.storeEmailSetup(Mail.account("bea@gmail.com", "old-pw", "imaps", "imap.gmail.com", "993"));

		EmailEditActivity list = (EmailEditActivity) app.tab(2);
		shadowOf(Forms.laidOut(list.getListView())).performItemClick(0);
		EmailShowActivity show = app.screens.open(EmailShowActivity.class);
		// With no SMTP host stored, the third line is the email_no_smtp text.
		assertEquals("bea@gmail.com\nimap.gmail.com\n" + show.getString(R.string.email_no_smtp), details(show));

		MailServers.providers.setUser("bea@gmail.com", "new-pw");
		App.type(show, R.id.emailPassword, "new-pw");
		App.tap(show.findViewById(R.id.updatePasswordButton));
		// The tap stores the new password at once, and the stored account passes the
		// incoming-server check against the stub.
		assertEquals("new-pw", Forms.stored("bea@gmail.com").getPassword());
		assertTrue(EmailSetupTasks.incomingServerCheck(Forms.stored("bea@gmail.com")));

		App.tap(show.findViewById(R.id.setup_smtp_button));
		EmailSetupActivity form = app.screens.open(EmailSetupActivity.class);
		// The form opens with the address already filled in, so only the password is typed.
		assertEquals("bea@gmail.com", ((TextView) form.findViewById(R.id.emailAddress)).getText().toString());
		App.type(form, R.id.emailPassword, "new-pw");
		App.tap(form.findViewById(R.id.submitButton));
		Host.waitFor(() -> form.isFinishing());
		assertEquals(show, app.screens.back());
		// One row: adding SMTP updated the account rather than storing a second one.
		assertEquals(1, Forms.storedRows());
		assertEquals("smtp.gmail.com", Forms.stored("bea@gmail.com").getSmtpHost());
		assertEquals("bea@gmail.com\nimap.gmail.com\nsmtp.gmail.com", details(show));

		App.tap(show.findViewById(R.id.delete_email_button));
		assertEquals(show.getString(R.string.confirmdel), Forms.message());
		App.answer(DialogInterface.BUTTON_POSITIVE);
		// Confirming the deletion shows the deleted toast and closes the details screen, returning
		// to the tabs.
		assertEquals(show.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());
		assertEquals(app.tabs, app.screens.back());
		assertNull(Forms.stored("bea@gmail.com"));
		assertEquals(0, list.getListAdapter().getCount());
		assertTrue(((TextView) list.findViewById(R.id.header_title)).getText().toString().endsWith("(0/4)"));
	}
}
