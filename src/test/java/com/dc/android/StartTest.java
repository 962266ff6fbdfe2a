/*
 * Creates a database at version 4 holding one account row. It then launches the tab activity from
 * a launcher intent and checks several things: three tabs with Main current, MainService started
 * with on_off_pref false, a stored seedM value, and the database raised to version 6. After the
 * upgrade the accounts table has SMTP columns, the old row has smtps as its protocol, and the pop
 * and favorite tables exist and are empty. A second launch must leave the seed unchanged.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;

/** Job 1: the launcher starts the tabs, MainService, the database and the crypto seed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensTabsAndStartsServiceDatabaseAndSeed() throws Exception {
		// a database left by version 4 of the app: no SMTP columns yet
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("DCDB", 0, null);
		// The table has no SMTP columns, so the later SELECT works only if the upgrade adds them.
		old.execSQL("CREATE TABLE accounts (EMAIL TEXT unique, PASSWORD TEXT, PROTOCOL TEXT, HOST TEXT, PORT TEXT, SSL TEXT);");
		// One existing row is needed to see which SMTP_PROTOCOL value the upgrade gives to
		// accounts already stored.
		old.execSQL("INSERT INTO accounts (EMAIL) VALUES ('x');");
		old.setVersion(4);
		old.close();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
		// Runs the services the launch started, so MainService has come up before SERVICE_STARTED
		// is read.
		Host.runStartedServices();

		TabHost host = tabs.getTabHost();
		assertEquals(3, host.getTabWidget().getTabCount());
		assertEquals("Main", host.getCurrentTabTag());
		Activity main = tabs.getLocalActivityManager().getActivity("Main");
		assertTrue(main instanceof MainActivity);
		assertTrue(Host.screenText(tabs).contains("Settings\nEmail\n"));

		assertTrue(MainService.SERVICE_STARTED);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("on_off_pref", true));
		String seed = PreferenceManager.getDefaultSharedPreferences(main).getString("seedM", null);
		assertNotNull(seed);

		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DCDB", 0, null);
		assertEquals(6, db.getVersion());
		Cursor row = db.rawQuery("SELECT SMTPHOST, SMTPPORT, SMTP_PROTOCOL FROM accounts", null);
		assertTrue(row.moveToFirst());
		// Only the protocol value is checked; the SMTP host and port are selected just to prove
		// that the columns exist.
		assertEquals("smtps", row.getString(2));
		row.close();
		assertEquals(0, db.rawQuery("SELECT * FROM pop", null).getCount());
		assertEquals(0, db.rawQuery("SELECT * FROM favorite", null).getCount());
		db.close();

		// a second start keeps the seed that the stored accounts are encrypted with
		Robolectric.buildActivity(MainTabActivity.class, launcher).setup();
		assertEquals(seed, PreferenceManager.getDefaultSharedPreferences(main).getString("seedM", null));
	}
}
