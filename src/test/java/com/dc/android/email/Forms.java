package com.dc.android.email;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.dc.android.App;
import com.dc.android.R;
import com.dc.android.util.SimpleCrypto;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** The account screens as the e-mail setup prompt opens them: the provider list, then a provider's form. */
class Forms {
	static final int GMAIL = 0, OTHER = 4;
	final Host.Screens screens;

	Forms() {
		// the seed that MainActivity makes at the app's first start
		if (App.prefs().getString("seedM", null) == null) {
			App.prefs().edit().putString("seedM", SimpleCrypto.newSeed()).commit();
		}
		screens = new Host.Screens(Robolectric.buildActivity(EmailProviderListActivity.class).setup());
	}

	EmailSetupActivity open(int provider) throws Exception {
		shadowOf(((EmailProviderListActivity) screens.top()).getListView()).performItemClick(provider);
		return screens.open(EmailSetupActivity.class);
	}

	static void submit(EmailSetupActivity form, String address, String password) throws Exception {
		App.type(form, R.id.emailAddress, address);
		App.type(form, R.id.emailPassword, password);
		App.tap(form.findViewById(R.id.submitButton));
	}

	/** Waits for the protocol dialog that an unknown provider brings, and picks an item. */
	static void pickProtocol(int item) throws Exception {
		Host.waitFor(() -> App.dialog() != null && App.dialog().getListView() != null);
		AlertDialog dialog = App.dialog();
		shadowOf(dialog).clickOnItem(item);
		Host.runStartedServices();
	}

	/** Lays the list out on a phone-sized screen, so that its rows exist as views. */
	static ListView laidOut(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String message() {
		AlertDialog dialog = App.dialog();
		return dialog == null ? null : String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage());
	}

	/** The stored rows; none may hold a plain address. */
	static int storedRows() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DCDB", 0, null);
		Cursor rows = db.rawQuery("SELECT EMAIL FROM accounts", null);
		int count = rows.getCount();
		while (rows.moveToNext()) {
			if (rows.getString(0).contains("@")) {
				throw new AssertionError("stored in plain text");
			}
		}
		rows.close();
		db.close();
		return count;
	}

	static EmailAccount stored(String address) {
		return new EmailAccountDbHelper(RuntimeEnvironment.getApplication()).getEmailAccount(address);
	}
}
