/*
 * Checks a POP3 account against the pop table in DCDB. The first pass records the mail already
 * waiting without narrating it and trims the table to 200 rows, oldest first. Later checks narrate
 * each new UID once, newest first, including a mail with no subject, which is stored with an empty
 * one.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dc.android.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 5: a POP3 account's messages are kept by UID in the pop table and read once; old rows are cleaned. */
@RunWith(RobolectricTestRunner.class)
public class PopReadTest {

	/**
	 * Counts the pop rows that match the given SQL condition; "1" counts every row.
	 */
	private static int rows(String where) {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DCDB", 0, null);
		Cursor rows = db.rawQuery("SELECT UID FROM pop WHERE " + where, null);
		int count = rows.getCount();
		rows.close();
		db.close();
		return count;
	}

	@Test
	public void popMessagesAreReadOnceAndOldestRowsCleaned() throws Exception {
		MailServers.start();
		MailServers.others.setUser("pop@other.test", "pw");
		Mail.deliver(MailServers.others, "pop@other.test", "Ann <ann@gmail.com>", "Waiting", "old", 2 * Mail.HOUR);
		App app = App.launch(true);
		Mail.store(app, Mail.account("pop@other.test", "pw", "pop3", "pop.other.test", "995"));
		// 230 rows left by earlier checks, oldest first
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DCDB", 0, null);
		// Rows old-0 to old-229 are inserted in that order, so old-0 is the oldest.
		for (int i = 0; i < 230; i++) {
			db.execSQL("INSERT INTO pop (SENDER, SUBJECT, DATE, UID) VALUES ('x', 'earlier', '0', ?)", new Object[] { "old-" + i });
		}
		db.close();

		app.switchOn();
		Mail.awaitCheck(app);
		assertTrue(NarrationServer.narrations.isEmpty());
		assertEquals(1, rows("SUBJECT = 'Waiting'"));
		// 230 old rows plus Waiting make 231. Trimming to 200 drops the 31 oldest, old-0 to
		// old-30, and keeps old-31 to old-229.
		assertEquals(200, rows("1"));
		assertEquals(0, rows("UID IN ('old-0', 'old-30')"));
		assertEquals(2, rows("UID IN ('old-31', 'old-229')"));

		Mail.deliver(MailServers.others, "pop@other.test", "Bob <bob@other.test>", "Fresh", "new", Mail.HOUR);
		// a newer message without a subject is read too, and keeps nothing else from being read
		Mail.deliver(MailServers.others, "pop@other.test", "Cy <cy@other.test>", null, "no subject", Mail.HOUR / 2);
		Mail.checkNow(app);
		Host.waitFor(() -> NarrationServer.narrations.size() == 2);
		// Sent half an hour ago, it is newer than Fresh, so it is narrated first.
		assertEquals("no subject", NarrationServer.narrations.get(0).form.get("body"));
		assertEquals("Fresh", NarrationServer.narrations.get(1).form.get("subject"));
		assertEquals(1, rows("SUBJECT = 'Fresh'"));
		// The missing subject is stored as an empty string.
		assertEquals(1, rows("SUBJECT = ''"));

		Mail.checkNow(app);
		assertEquals(2, NarrationServer.narrations.size());
		// The third check adds no narration and no second Fresh row.
		assertEquals(1, rows("SUBJECT = 'Fresh'"));
	}
}
