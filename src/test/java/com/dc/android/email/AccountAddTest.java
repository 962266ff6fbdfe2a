/*
 * Adds an account for the first listed provider against the stub mail servers. A wrong password
 * brings the invalidCreds dialog and stores nothing. The right password closes the form, returns
 * to the tabs and stores one row. The e-mail tab then shows the count out of four, the address and
 * the SMTP host. Before that, each of the first five provider logos is sampled along its middle
 * row to check that it holds more than one colour.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import stubs.Host;
import stubs.MailServers;

/** Job 10: a known provider's account is checked against its server and stored encrypted. */
@RunWith(RobolectricTestRunner.class)
public class AccountAddTest {

	@Test
	public void gmailAccountIsCheckedStoredAndListed() throws Exception {
		MailServers.start();
		MailServers.providers.setUser("ann@gmail.com", "secret1");
		App app = App.launch(true);
		// Tab 2 is kept as list so its header and rows can be checked after the form closes.
		EmailEditActivity list = (EmailEditActivity) app.tab(2);
		App.tap(list.findViewById(R.id.add_email_button));
		EmailProviderListActivity providers = app.screens.open(EmailProviderListActivity.class);
		// each provider's logo carries its name: letters in other colours on its shape
		ListView rows = Forms.laidOut(providers.getListView());
		for (int i = 0; i < 5; i++) {
			Bitmap logo = ((BitmapDrawable) ((ImageView) rows.getChildAt(i).findViewById(R.id.item_image)).getDrawable()).getBitmap();
			Set<Integer> colours = new HashSet<Integer>();
			for (int x = 0; x < logo.getWidth(); x++) {
				// One horizontal line through the middle is sampled; a single colour there would
				// mean a bare shape with no lettering.
				colours.add(logo.getPixel(x, logo.getHeight() / 2));
			}
			assertTrue(colours.size() > 1);
		}
		shadowOf(rows).performItemClick(0);
		EmailSetupActivity form = app.screens.open(EmailSetupActivity.class);

		App.type(form, R.id.emailAddress, "ann@gmail.com");
		App.type(form, R.id.emailPassword, "wrong");
		App.tap(form.findViewById(R.id.submitButton));
		// The server check finishes off the test thread, so the dialog is awaited. Its title
		// separates a credentials failure from any other dialog.
		Host.waitFor(() -> App.dialog() != null && shadowOf(App.dialog()).getTitle().equals(form.getString(R.string.invalidCreds)));
		assertEquals(0, Forms.storedRows());
		App.answer(DialogInterface.BUTTON_POSITIVE);

		App.type(form, R.id.emailPassword, "secret1");
		App.tap(form.findViewById(R.id.submitButton));
		Host.waitFor(() -> form.isFinishing());
		assertEquals(app.tabs, app.screens.back());

		assertEquals(1, Forms.storedRows());
		assertEquals(1, App.prefs().getInt("num_accounts", 0));
		TextView title = (TextView) list.findViewById(R.id.header_title);
		// The header ends with the stored count over the four-account limit, here 1/4 after one
		// successful add.
		assertTrue(title.getText().toString().endsWith("(1/4)"));
		Forms.laidOut(list.getListView());
		assertEquals("ann@gmail.com", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.item_title)).getText().toString());
		// The summary line holds the SMTP host, although the form asked only for the address and
		// the password.
		assertEquals("smtp.gmail.com", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.item_summary)).getText().toString());
	}
}
