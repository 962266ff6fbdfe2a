/*
 * Shows the settings screen inflated from R.xml.prefs in onCreate. On every resume it adjusts two
 * preferences against stored values, then takes audio focus, which onPause releases. The word
 * limit "max_words_pref" is clamped according to the device language. The email auto-reply
 * checkbox is enabled only when the values stored under "smpt_all_set" and "num_accounts" match.
 * The other lifecycle methods only log.
 */
package com.dc.android.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dc.android.R;
import com.dc.android.util.AudioFocusManager;

import java.util.Locale;

public class Preferences extends PreferenceActivity  {

	public static final String PREFS_NAME = "DCSettings";

	protected void onResume() {
		super.onResume();
		Log.e("DC", "Preferences.onResume");
		
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// The language falls back to "en" when it is blank, and it decides which word-limit rule
		// applies below.
		Locale l = Locale.getDefault();
		String langs = "en".intern();		
		if (l != null)
		{
			langs = l.getLanguage();
			if (langs != null && langs.trim().length() > 0)
			{
				langs = langs.trim(); 
			}
			else {
				langs = "en".intern();
			}
		}
		boolean reset = false;
		
		int value = 50;
		// Japanese caps the limit at 10, and other languages raise it to at least 25. For example,
		// a stored "5" on an English device becomes 25 and sets reset, while "40" passes
		// unchanged.
		if(langs.equalsIgnoreCase("ja")) 
		{
			value = Integer.parseInt(sp.getString("max_words_pref", "10"));
			if( value >  10 )
			{
				value = 10;
				reset = true;
			}
		}
		else
		{
			value = Integer.parseInt(sp.getString("max_words_pref", "50"));
			if( value < 25 )
			{
				value = 25;
				reset = true;
			}
		}
		if(reset)
		{
			// The stored value is removed and then set through the ListPreference, which writes
			// the clamped value back and updates the list's shown choice.
			sp.edit().remove("max_words_pref").commit();
			ListPreference listPref = (ListPreference) findPreference("max_words_pref");
			listPref.setValue(value + "");
		}
		
		CheckBoxPreference emailAutoReply = (CheckBoxPreference) findPreference("email_auto_reply_pref");
		int smtpSetup = sp.getInt("smpt_all_set", 0);
		int numAccounts = sp.getInt("num_accounts", 0);
		// Both default to 0, so when neither value is stored the checkbox is enabled.
		if( smtpSetup == numAccounts )
		{
			emailAutoReply.setEnabled(true);
		}
		else
		{
			emailAutoReply.setEnabled(false);
		}
		AudioFocusManager.getAudioFocus(this);
	}

	protected void onPause() {
		super.onPause();
		Log.e("DC", "Preferences.onPause");
		AudioFocusManager.releaseAudioFocus();
	}

	protected void onStart() {
		super.onStart();
		Log.e("DC", "Preferences.onStart");
	}

	protected void onStop() {
		super.onStop();
		Log.e("DC", "Preferences.onStop");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("DC", "Preferences.onCreate");
		init();
	}

	protected void onDestroy () {
		super.onDestroy();
		Log.e("DC", "Preferences.onDestroy");
	}


	/**
	 * A failure while inflating the preference XML is logged rather than thrown out of onCreate.
	 */
	private void init() {
		try{ 
			addPreferencesFromResource(R.xml.prefs);

		}
		catch( Exception e )
		{
			Log.e("DC", "Exception", e);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("DC", "onActivityResult  requestCode: " + requestCode + "  resultCode: "  + resultCode);
	}
}
