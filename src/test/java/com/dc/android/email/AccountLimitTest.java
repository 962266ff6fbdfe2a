package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Job 10: no more than four accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountLimitTest {

	@Test
	public void fourAccountsDisableAddAndTheFormRefuses() throws Exception {
		App app = App.launch(true);
		EmailAccountDbHelper db = new EmailAccountDbHelper(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 4; i++) {
			db.storeEmailSetup(Mail.gmail("user" + i + "@gmail.com", "pw"));
		}

		EmailEditActivity list = (EmailEditActivity) app.tab(2);
		assertFalse(list.findViewById(R.id.add_email_button).isEnabled());
		assertTrue(((TextView) list.findViewById(R.id.header_title)).getText().toString().endsWith("(4/4)"));

		// the e-mail setup prompt's way to the form
		EmailSetupActivity form = new Forms().open(Forms.GMAIL);
		assertEquals(form.getString(R.string.overLimit), shadowOf(App.dialog()).getTitle().toString());
		assertEquals(form.getString(R.string.emailLimit), Forms.message());
		App.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
	}
}
