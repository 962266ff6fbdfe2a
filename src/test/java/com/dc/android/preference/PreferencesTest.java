/*
 * Opens the Settings activity under Robolectric and checks the checkbox and list defaults, the
 * word-limit clamp for the default locale, the e-mail auto-reply gate on SMTP setup, and that the
 * two reply-text entries launch the reply editor with the right TYPE. Every test that changes the
 * default locale relies on the After method below to put it back.
 */
package com.dc.android.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.dc.android.App;
import com.dc.android.media.AudioPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** Job 8: the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	/**
	 * JUnit makes a new instance for each test, so this holds the locale as it was before that
	 * test changed it.
	 */
	private final Locale locale = Locale.getDefault();

	/** The next test's application makes its own player. */
	@After
	public void releasePlayer() {
		AudioPlayer.releaseInstance();
	}

	@After
	public void restoreLocale() {
		// Without this, a test that switches to Japanese or German would leave later tests running
		// in that language.
		Locale.setDefault(locale);
	}

	private static Preferences open() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	@Test
	public void everyPreferenceShowsItsDefault() {
		Preferences settings = open();
		String[] on = { "read_sms_pref", "read_email_pref", "read_email_sender", "read_email_body_pref", "read_email_sub_pref" };
		String[] off = { "sms_auto_reply_pref", "email_auto_reply_pref", "lan_det_pref", "useSpeakerPhone", "hfAct_pref" };
		for (String key : on) {
			assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		for (String key : off) {
			assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		assertEquals("5", ((ListPreference) settings.findPreference("email_freq")).getValue());
		assertEquals("50", ((ListPreference) settings.findPreference("max_words_pref")).getValue());
	}

	@Test
	public void wordLimitIsClampedByLanguage() {
		// The default limit of 50 is cut to 10 for Japanese, and the clamped value is written back
		// to the stored preferences as well as shown.
		Locale.setDefault(Locale.JAPANESE);
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		assertEquals("10", App.prefs().getString("max_words_pref", null));
		assertEquals("10", ((ListPreference) controller.get().findPreference("max_words_pref")).getValue());

		Locale.setDefault(Locale.GERMAN);
		App.prefs().edit().putString("max_words_pref", "5").commit();
		// Pausing and resuming reruns the clamp with the new locale; for German a stored 5 is
		// raised to 25.
		controller.pause().resume();
		assertEquals("25", App.prefs().getString("max_words_pref", null));
		// The list entry label follows the clamped value, not the 5 stored before the resume.
		assertEquals("25 words", ((ListPreference) controller.get().findPreference("max_words_pref")).getEntry());

		// 100 stays as it is for German, so the clamp there only raises values that are too low.
		App.prefs().edit().putString("max_words_pref", "100").commit();
		controller.pause().resume();
		assertEquals("100", App.prefs().getString("max_words_pref", null));
	}

	@Test
	public void emailAutoReplyNeedsSmtpOnEveryAccount() {
		// With 2 accounts and only 1 counted as SMTP-ready the option is disabled; once the count
		// reaches 2 it is enabled.
		App.prefs().edit().putInt("num_accounts", 2).putInt("smpt_all_set", 1).commit();
		assertFalse(open().findPreference("email_auto_reply_pref").isEnabled());
		App.prefs().edit().putInt("smpt_all_set", 2).commit();
		assertTrue(open().findPreference("email_auto_reply_pref").isEnabled());
	}

	@Test
	public void replyTextEntriesOpenTheEditor() {
		Preferences settings = open();
		// Walks every adapter row; only entries that carry an intent count as reply-text entries.
		ListView list = settings.getListView();
		int found = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference entry = (Preference) list.getAdapter().getItem(i);
			if (entry.getIntent() != null) {
				// Clicks row i with a null view and i as its id; getNextStartedActivity then takes
				// that intent off the queue, so each loop sees only its own start.
				list.performItemClick(null, i, i);
				Intent started = shadowOf(settings).getNextStartedActivity();
				assertNotNull(started);
				assertEquals(AutoReplyEdit.class.getName(), started.getComponent().getClassName());
				// The expected editor type follows from the entry's title: one starting with
				// "E-mail" means the e-mail editor, any other the SMS editor.
				int type = entry.getTitle().toString().startsWith("E-mail") ? AutoReplyEdit.EMAIL_EDITOR : AutoReplyEdit.SMS_EDITOR;
				assertEquals(type, started.getIntExtra("TYPE", -1));
				found++;
			}
		}
		// Exactly two entries, one per reply type, must open the editor.
		assertEquals(2, found);
	}
}
