/*
 * Takes the account address from the launching intent and loads the stored account again on each
 * resume to fill the summary text. It holds audio focus while in front, taking it on resume and
 * giving it back on pause. Its buttons save a new password into the loaded account, delete the
 * account by address after a confirmation dialog, or open the setup form for the same address.
 */
package com.dc.android.email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dc.android.R;
import com.dc.android.util.AudioFocusManager;

/**
 * Shows one stored account (the "account" extra holds its address) and lets the user change its
 * password, delete it, or add SMTP settings through the setup form.
 */
public class EmailShowActivity extends Activity implements View.OnClickListener {

	private String address;
	private EmailAccount account;
	private EditText passwordField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_show_detail);
		address = getIntent().getStringExtra("account");
		passwordField = (EditText) findViewById(R.id.emailPassword);
		findViewById(R.id.updatePasswordButton).setOnClickListener(this);
		findViewById(R.id.delete_email_button).setOnClickListener(this);
		findViewById(R.id.setup_smtp_button).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AudioFocusManager.getAudioFocus(this);
		// read again, so that SMTP settings added through the setup form show on return
		account = new EmailAccountDbHelper(getApplicationContext()).getEmailAccount(address);
		// When no account is stored under the address, the screen closes, and the return keeps the
		// lines below from reading a null account.
		if (account == null) {
			Log.e("DC", "EmailShowActivity  no account " + address);
			finish();
			return;
		}
		String smtp = account.getSmtpHost();
		// A null or empty SMTP host is shown as the email_no_smtp text.
		if (smtp == null || smtp.equals("")) {
			smtp = getString(R.string.email_no_smtp);
		}
		((TextView) findViewById(R.id.email_dialog_text)).setText(account.getEmail() + "\n"
				+ account.getServer() + "\n" + smtp);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AudioFocusManager.releaseAudioFocus();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.updatePasswordButton:
			// The text is trimmed, so a password of only spaces counts as missing and nothing is
			// saved.
			String password = passwordField.getText().toString().trim();
			if (password.length() == 0) {
				Toast.makeText(this, R.string.emailPasswordMissing, Toast.LENGTH_SHORT).show();
			} else {
				// This changes the account loaded in onResume and writes it back, then clears the
				// field so the password does not stay on screen.
				account.setPassword(password);
				new EmailAccountDbHelper(getApplicationContext()).updateEmailPassword(account);
				passwordField.setText("");
				Toast.makeText(this, R.string.success, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.delete_email_button:
			new AlertDialog.Builder(this)
			.setTitle(getText(R.string.app_name))
			.setMessage(getText(R.string.confirmdel))
			.setPositiveButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The delete goes by address, not by the loaded object, and finish closes a
					// screen whose account no longer exists.
					new EmailAccountDbHelper(getApplicationContext()).deleteEmailAccount(address);
					Toast.makeText(EmailShowActivity.this, R.string.deleted, Toast.LENGTH_SHORT).show();
					finish();
				}
			})
			.setNegativeButton(getText(R.string.no), null)
			.create().show();
			break;
		case R.id.setup_smtp_button:
			Intent setup = new Intent(this, EmailSetupActivity.class);
			// The setup form gets the same address extra, which it needs to find which account to
			// extend.
			setup.putExtra("account", address);
			startActivity(setup);
			break;
		default:
			break;
		}
	}
}
