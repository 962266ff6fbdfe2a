/*
 * Lets the user edit one of two stored auto-reply texts, chosen by the int extra "TYPE" on the
 * launching intent. EMAIL_EDITOR edits "email_custon_reply" and SMS_EDITOR edits
 * "sms_custon_reply" in the default shared preferences. onCreate inflates the layout and wires the
 * clear and close buttons that both modes share. A setup method then loads the current text, or
 * the string-resource default, and binds the save and default buttons to the matching key. A
 * missing, -1 or unknown type closes the activity.
 */
package com.dc.android.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dc.android.R;

public class AutoReplyEdit extends Activity {
	/**
	 * Values expected in the "TYPE" extra; any other value makes onCreate finish.
	 */
	public static final int EMAIL_EDITOR = 0;
	public static final int SMS_EDITOR = 1;

	EditText editText;
	Button saveButton, defaultButton, clearButton, closeButton; 

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();

		// Without the extra, or with -1 (the getIntExtra fallback), the activity finishes before
		// any view is looked up.
		if( intent.hasExtra("TYPE") ) 
		{
			setContentView(R.layout.edit_auto_reply);
			int type = intent.getIntExtra("TYPE", -1);
			if( type == -1 )
			{
				finish();
			}
			else
			{
				editText = (EditText)findViewById(R.id.edit);
				saveButton = (Button)findViewById(R.id.save);
				defaultButton = (Button)findViewById(R.id.set_default);
				clearButton = (Button)findViewById(R.id.clear);
				clearButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						editText.setText("");
					}
				});
				closeButton = (Button)findViewById(R.id.close);
				closeButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				
				switch(type)
				{
				case EMAIL_EDITOR :
					setupEmailEditor();
					break;
				case SMS_EDITOR :
					setupSMSEditor();
					break;
				default :
					finish();
				}
				// Selecting everything lets the first keystroke replace the loaded reply instead
				// of appending to it.
				editText.selectAll();
			}
		}
		else
		{
			finish();
		}
	}


	private void setupSMSEditor() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String customReply = sp.getString("sms_custon_reply", null);
		
		String curReply = sp.getString("sms_custon_reply", null);
		// A stored reply wins; otherwise the resource text is shown, so the field opens with a
		// reply either way.
		if(curReply == null)
		{
			curReply = getString(R.string.smsresponse);
		}
		
		editText.setText(curReply);
		final SharedPreferences.Editor editor = sp.edit();


		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The text is trimmed, and a blank result skips the save so the earlier stored
				// reply stays, but the activity still closes.
				String text = editText.getText().toString().trim();
				if(text.length() > 0)
				{
					editor.putString("sms_custon_reply", text);
					editor.commit();
					Toast.makeText(AutoReplyEdit.this, R.string.pref_custom_reply_saved, Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});

		// Only the field changes; the default is stored only if Save is pressed afterwards.
		defaultButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				editText.
				setText(getString(R.string.smsresponse));
			}
		});
	}

	/**
	 * Works like setupSMSEditor but uses the email key and the email resource text.
	 */
	private void setupEmailEditor() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		String curReply = sp.getString("email_custon_reply", null);
		if(curReply == null)
		{
			curReply = getString(R.string.emailresponse);
		}
		
		editText.setText(curReply);
		final SharedPreferences.Editor editor = sp.edit();


		saveButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				String text = editText.getText().toString().trim();
				
				if(text.length() > 0)
				{
					editor.putString("email_custon_reply", text);
					editor.commit();
					Toast.makeText(AutoReplyEdit.this, R.string.pref_custom_reply_saved, Toast.LENGTH_SHORT).show();
				}
				finish();
			}
		});

		defaultButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				editText.
				setText(getString(R.string.emailresponse));
			}
		});
	}

}
