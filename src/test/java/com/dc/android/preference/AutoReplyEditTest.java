/*
 * Drives the auto-reply text editor through Robolectric: each test opens it with an intent whose
 * TYPE extra picks the e-mail or SMS reply, edits the text through App helpers, taps its buttons,
 * then checks the stored preference, the latest toast and whether the activity is finishing.
 */
package com.dc.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dc.android.App;
import com.dc.android.R;
import com.dc.android.media.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the reply text editor. */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyEditTest {

	/**
	 * Builds the activity through setup(), so it is created, started and resumed before the
	 * caller's asserts run.
	 */
	private static AutoReplyEdit open(Integer type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutoReplyEdit.class);
		// A null type leaves the TYPE extra out entirely, which is the missing-type case tested
		// below.
		if (type != null) {
			intent.putExtra("TYPE", type);
		}
		return Robolectric.buildActivity(AutoReplyEdit.class, intent).setup().get();
	}

	/**
	 * Reads what the editor's EditText shows now, which can differ from what the preferences hold.
	 */
	private static String text(AutoReplyEdit editor) {
		return ((EditText) editor.findViewById(R.id.edit)).getText().toString();
	}

	/** The next test's application makes its own player. */
	@After
	public void releasePlayer() {
		AudioPlayer.releaseInstance();
	}

	@Test
	public void saveStoresTrimmedTextAndBlankIsNotStored() throws Exception {
		AutoReplyEdit editor = open(AutoReplyEdit.EMAIL_EDITOR);
		// With nothing stored for the e-mail reply, the editor starts from the default e-mail
		// response string.
		assertEquals(editor.getString(R.string.emailresponse), text(editor));
		App.type(editor, R.id.edit, "  Away until Monday.  ");
		App.tap(editor.findViewById(R.id.save));
		// The leading and trailing spaces typed above are gone, so save trims the text before
		// storing it under this key.
		assertEquals("Away until Monday.", App.prefs().getString("email_custon_reply", null));
		assertEquals(editor.getString(R.string.pref_custom_reply_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());

		// Clears the first save's toast; without this, the null check below would still see that
		// earlier toast.
		ShadowToast.reset();
		editor = open(AutoReplyEdit.SMS_EDITOR);
		App.type(editor, R.id.edit, "   ");
		App.tap(editor.findViewById(R.id.save));
		// Whitespace-only text trims to empty, so nothing is stored and no toast shows, yet the
		// editor still finishes.
		assertNull(App.prefs().getString("sms_custon_reply", null));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void defaultClearAndClose() throws Exception {
		// A stored SMS reply is what the editor shows on opening, instead of the default.
		App.prefs().edit().putString("sms_custon_reply", "On my way.").commit();
		AutoReplyEdit editor = open(AutoReplyEdit.SMS_EDITOR);
		assertEquals("On my way.", text(editor));
		App.tap(editor.findViewById(R.id.set_default));
		assertEquals(editor.getString(R.string.smsresponse), text(editor));
		App.tap(editor.findViewById(R.id.clear));
		assertEquals("", text(editor));
		// Neither restoring the default nor clearing touches the stored reply; only save writes
		// it.
		assertEquals("On my way.", App.prefs().getString("sms_custon_reply", null));
		assertFalse(editor.isFinishing());
		App.tap(editor.findViewById(R.id.close));
		assertTrue(editor.isFinishing());
		// Close finishes without saving, so the reply stored before opening is still there.
		assertEquals("On my way.", App.prefs().getString("sms_custon_reply", null));
	}

	@Test
	public void missingOrUnknownTypeClosesAtOnce() {
		assertTrue(open(null).isFinishing());
		assertTrue(open(7).isFinishing());
	}
}
