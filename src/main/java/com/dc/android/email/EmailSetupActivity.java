/*
 * Collects an email address, password and optional server settings, checks them, and then verifies
 * and stores the account in a background task. onCreate loads the stored accounts and takes a
 * provider and logo from the POSITION extra. It switches to edit mode when the account extra
 * matches a stored address, and it refuses new accounts over the limit. A submit click reads the
 * form through getEmailAccount, validates it, and starts one of three AsyncTasks. Each task
 * dismisses the progress dialog, and on success stores the account, sets RESULT_OK and finishes.
 * The serverSettingsVisible flag is shared by the UI and the tasks: it decides which checks run
 * and which task is chosen, and failed setups open protocol dialogs whose choices the callbacks
 * below handle.
 */
package com.dc.android.email;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.Toast;

import com.dc.android.R;
import com.dc.android.connection.HttpRequestHelper;
import com.dc.android.util.AudioFocusManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This activity handles users email setup. If they are entering a fully
 * qualified email address and password the corresponding server information
 * will be looked up and stored in the database. If they are
 * not fully qualified the server setup information must be entered manually.
 *
 */

public class EmailSetupActivity extends FragmentActivity implements View.OnClickListener, Runnable {

	final String CLASS_NAME = EmailSetupActivity.class.getSimpleName();

	private EditText mEmailAddress;
	private EditText mEmailPassword;
	private CheckBox showPass;
	private ImageView mImg;
	private EditText mIncomingServer;
	private EditText mIncomingPort;
	private EditText mOutgoingServer;
	private EditText mOutgoingPort;
	private RadioButton mPop;
	private RadioButton mImap;
	private Button submitButton;
	private Button needHelpButton;

	private ProgressDialog progressDialog;

	/**
	 * These are the codes the caller receives through setResult. RESULT_OK here is 1, not
	 * Activity.RESULT_OK (-1), so a caller must compare against this class's constant.
	 */
	public static final int RESULT_CANCELLED = 0;
	public static final int RESULT_OK        = 1;

	/**
	 * The rows are looked up lazily on first use, in setServerVisibility and setBasic, and then
	 * cached.
	 */
	private TableRow passwordRow = null;
	private TableRow protocolRow = null;
	private TableRow incomingServerRow = null;
	private TableRow incomingPortRow = null;
	private TableRow outgoingServerRow = null;
	private TableRow outgoingPortRow = null;

	/**
	 * Becomes false only when onCreate matches the account extra to a stored address. While true,
	 * the account limit applies and setBasic resets the form.
	 */
	private boolean newAccount = true;
	/**
	 * Set only for POSITION 0 to 3. It stays null otherwise, and a null provider with hidden
	 * server rows sends a submit to SetupUnKnownProviderAsyncTask.
	 */
	private String provider    = null;
	/**
	 * Mirrors the visibility last passed to setServerVisibility. It controls whether onClick
	 * validates server fields and whether SetupKnownProviderAsyncTask runs the SMTP check.
	 */
	private boolean serverSettingsVisible = false;

	private int typeIndex = -1;            // provider index passed in "POSITION"
	/**
	 * Loaded once in onCreate. It is used for the account limit, the edit-mode lookup, and the
	 * duplicate-address match on submit.
	 */
	private EmailAccount[] naccounts = null;

	//--------------------------------------------------------------------
	// Create the Password Enter Screen
	//--------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Set first, so that any exit without a successful setup, such as the back button or the
		// limit dialog, reports cancelled.
		setResult(RESULT_CANCELLED);

		// Check to make sure we are not over the limits...
		EmailAccountDbHelper myDBHelper = new EmailAccountDbHelper(getApplicationContext());
		// The list must be loaded before the edit lookup and the limit check below, both of which
		// read naccounts.length.
		naccounts = myDBHelper.getEmailAccountList();

		setContentView(R.layout.email_setup_detail);

		mEmailAddress = (EditText) findViewById(R.id.emailAddress);
		mEmailPassword = (EditText) findViewById(R.id.emailPassword);

		showPass = (CheckBox) findViewById(R.id.showPassword);
		showPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					// A null transformation method shows the password as plain text; unchecking
					// restores masking.
					mEmailPassword.setTransformationMethod(null);
				}
				else
				{
					mEmailPassword.setTransformationMethod(new PasswordTransformationMethod());
				}
			}
		});
		// INVISIBLE hides the server rows but keeps their layout space. setBasic or the edit
		// branch later switches them to GONE.
		setServerVisibility(View.INVISIBLE);

		mImg = (ImageView) findViewById(R.id.type_image);

		mIncomingServer = (EditText) findViewById(R.id.emailServerIn);
		mIncomingPort = (EditText) findViewById(R.id.emailPortIn);
		mOutgoingServer = (EditText) findViewById(R.id.emailServerOut);
		mOutgoingPort = (EditText) findViewById(R.id.emailPortOut);
		mPop = (RadioButton) findViewById(R.id.pop);
		mImap = (RadioButton) findViewById(R.id.imap);

		needHelpButton = (Button) findViewById(R.id.needHelpButton);
		needHelpButton.setOnClickListener(this);

		submitButton   = (Button) findViewById(R.id.submitButton);
		submitButton.setOnClickListener(this);

		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent, which skips the provider switch entirely and
		// leaves provider null.
		typeIndex = intent.getIntExtra("POSITION", -1);
		Log.e("DC", "EmailSetupActivity:onCreate  typeIndex: " + typeIndex);
		if (typeIndex >= 0) {			
			Drawable d = null;
			Resources res = getResources();

			// POSITION maps as follows: 0 gmail, 1 hotmail, 2 yahoo, 3 aol. Value 4 only hides the
			// logo, and any other value leaves the logo unchanged; in both cases provider stays
			// null.
			switch (typeIndex) {

			case 0:
				d = res.getDrawable(R.drawable.gmail);
				provider = "gmail";
				break;	
			case 1:
				d = res.getDrawable(R.drawable.outlook);
				provider = "hotmail";
				break;	
			case 2:
				d = res.getDrawable(R.drawable.yahoo);
				provider = "yahoo";
				break;	
			case 3:
				d = res.getDrawable(R.drawable.aol);
				provider = "aol";
				break;	
			case 4:
				mImg.setVisibility(View.GONE);
				break;

			default:
				break;
			}
			if(d!=null) {
				mImg.setImageDrawable(d);
			}
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Check to make sure the seed exists
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String seed = sharedPrefs.getString("seedM", null);
			// finish() only schedules the close; the rest of onCreate still runs, including the
			// edit lookup and the limit dialog.
			if (seed == null) {
				Toast.makeText(this, getString(R.string.noSeedFound), Toast.LENGTH_LONG).show();
				finish();
			}

			// Check if we are updating an existing account...
			try {
				String ac = extras.getString("account");
				Log.d("DC", "Launched to Add SMTP - " + ac);
				// A null or unmatched account extra never sets newAccount to false, so the screen
				// stays in new-account mode.
				for (int i = 0; i < naccounts.length; i++) {
					if(naccounts[i].getEmail().equalsIgnoreCase(ac)) {
						newAccount = false;
						// The stored entry is flagged for update, and onClick later copies this
						// flag to the submitted account when the addresses match.
						naccounts[i].setUpdate(true);

						String  tServer = naccounts[i].getServer();
						String  tPort   = naccounts[i].getPort();
						naccounts[i].getSsl();

						mEmailAddress.setText(ac.intern());
						// The password is deliberately blank, so the user must enter it again
						// before submitting.
						mEmailPassword.setText("");

						mIncomingServer.setText(tServer.intern());
						mIncomingPort.setText(tPort);
						// In edit mode the server rows are GONE, so serverSettingsVisible is false
						// and only the address and password are validated.
						setServerVisibility(View.GONE);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Check if Number of Accounts has exceeded the Limit...
		if(newAccount && naccounts.length >= 4) {
			// From four stored accounts on, a new account is refused; editing a stored one is not
			// adding. The dialog can't be cancelled, and only its button finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.emailLimit).toString())
			.setTitle(getText(R.string.overLimit).toString())
			.setCancelable(false)
			.setPositiveButton(getText(R.string.okay).toString(), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		// Edit mode skips setBasic, so the outgoing fields are not cleared and the password row
		// keeps its layout default.
		if(newAccount) {
			setBasic();
		}
	}

	//--------------------------------------------------------------------
	// Set visibility of the server setting rows and remember whether
	// they are shown.
	//--------------------------------------------------------------------
	private void setServerVisibility(int visible) {

		// Each row is looked up only while its field is still null, so repeated calls reuse the
		// cached views.
		if (protocolRow == null) {
			protocolRow = (TableRow) findViewById(R.id.protocolRow);
		}
		if (incomingServerRow == null) {
			incomingServerRow = (TableRow) findViewById(R.id.incomingServerRow);
		}
		if (incomingPortRow == null) {
			incomingPortRow = (TableRow) findViewById(R.id.incomingPortRow);
		}
		if (outgoingServerRow == null) {
			outgoingServerRow = (TableRow) findViewById(R.id.outgoingServerRow);
		}
		if (outgoingPortRow == null) {
			outgoingPortRow = (TableRow) findViewById(R.id.outgoingPortRow);
		}

		protocolRow.setVisibility(visible);
		incomingServerRow.setVisibility(visible);
		incomingPortRow.setVisibility(visible);
		outgoingServerRow.setVisibility(visible);
		outgoingPortRow.setVisibility(visible);

		// Only VISIBLE counts as shown. Both INVISIBLE and GONE clear the flag.
		if (visible == View.VISIBLE) {
			serverSettingsVisible = true;
		} else {
			serverSettingsVisible = false;
		}
	}

	//--------------------------------------------------------------------
	// Reset the Screen to the Basics and clear out the outgoing server
	// fields
	//--------------------------------------------------------------------
	private void setBasic() {
		// When called on the UI thread, as it is from onCreate, runOnUiThread runs the block
		// immediately rather than posting it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				submitButton.setText(getResources().getString(R.string.email_submit));

				if (passwordRow == null) {
					passwordRow = (TableRow) findViewById(R.id.passfield);
				}
				if (mEmailAddress == null) {
					mEmailAddress = (EditText) findViewById(R.id.emailAddress);
				}
				passwordRow.setVisibility(View.VISIBLE);
				mEmailAddress.setEnabled(true);
				// The server rows are collapsed, but the incoming server and port text is kept.
				// Only the outgoing fields are cleared below.
				setServerVisibility(View.GONE);

				if (mIncomingServer == null) {
					mIncomingServer = (EditText) findViewById(R.id.emailServerIn);
				}
				String server = mIncomingServer.getText().toString();
				Log.e("DC", "setBasic  server: '" + server + "'");

				if (mIncomingPort == null) {
					mIncomingPort = (EditText) findViewById(R.id.emailPortIn);
				}
				if (mOutgoingServer == null) {
					mOutgoingServer = (EditText) findViewById(R.id.emailServerOut);
				}
				mOutgoingServer.setText("");

				if (mOutgoingPort == null) {
					mOutgoingPort = (EditText) findViewById(R.id.emailPortOut);
				}
				mOutgoingPort.setText("");
			}
		});
	}

	//--------------------------------------------------------------------
	// Handle Call back from protocol dialog
	//--------------------------------------------------------------------
	public void onProtocolDialogClick(int which) {

		Log.e("DC", "onProtocolDialogClick  which: " + which);

		// The which values map as follows: 0 and 1 pick IMAP or POP3 and reveal the server rows
		// for manual entry; 2 starts a protocol guess; 3 cancels; 4 opens help with POSITION -1.
		switch (which) {
		case 0:
			mImap.setChecked(true);
			mPop.setChecked(false);
			setServerVisibility(View.VISIBLE);
			break;
		case 1:
			mImap.setChecked(false);
			mPop.setChecked(true);
			setServerVisibility(View.VISIBLE);
			break;
		case 2:
			// The form is read again here, so the account carries whatever the user has typed
			// since the last submit.
			EmailAccount newEmailAccount = getEmailAccount();
			progressDialog = ProgressDialog.show(this, "", getText(R.string.emailProgress).toString(), true);
			// Try to guess the protocol
			new SetupUnKnownProtocolAsyncTask().execute(new EmailAccount[] { newEmailAccount }); 
			break;
		case 3:
			// Cancel
			setResult(RESULT_CANCELLED);
			finish();
			break;
		case 4:
			Intent intent = new Intent(getBaseContext(), EmailHelpWebViewActivity.class);
			intent.putExtra("POSITION", -1);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	//--------------------------------------------------------------------
	// Handle Call back from protocol dialog when Canceled
	//--------------------------------------------------------------------
	public void onProtocolDialogCancel() {
		Log.e("DC", "onProtocolDialogCancel");
		// Dismissing the dialog is treated the same as choosing cancel: the screen closes with
		// RESULT_CANCELLED.
		setResult(RESULT_CANCELLED);
		finish();
	}

	//--------------------------------------------------------------------
	// Get EMail Account Information...
	//--------------------------------------------------------------------
	private EmailAccount getEmailAccount() {

		String email;
		String password;
		String server;
		String port;
		String smtpHost;
		String smtpPort;

		EmailAccount newEmailAccount = new EmailAccount();

		// Every field is trimmed before it is stored, so surrounding whitespace never reaches
		// validation or the setup tasks.
		email = mEmailAddress.getText().toString().trim().intern();
		newEmailAccount.setEmail(email);

		password = mEmailPassword.getText().toString().trim().intern();
		newEmailAccount.setPassword(password);

		server = mIncomingServer.getText().toString().trim().intern();
		port   = mIncomingPort.getText().toString().trim().intern();

		smtpHost = mOutgoingServer.getText().toString().trim().intern();
		smtpPort = mOutgoingPort.getText().toString().trim().intern();

		newEmailAccount.setServer(server);
		newEmailAccount.setPort(port);

		newEmailAccount.setSmtpHost(smtpHost);
		newEmailAccount.setSmtpPort(smtpPort);

		// This is the provider chosen in onCreate from POSITION, not one derived from the typed
		// address.
		newEmailAccount.setProvider(provider);

		// If neither radio button is checked, no protocol is set on the account.
		if (mImap.isChecked()) {
			newEmailAccount.setProtocol("imap");
		} else if (mPop.isChecked()) {
			newEmailAccount.setProtocol("pop3");
		}
		Log.e("DC", "getEmailAccount  provider: " + newEmailAccount.getProvider());
		Log.e("DC", "getEmailAccount  email: " + newEmailAccount.getEmail());
		Log.e("DC", "getEmailAccount  protocol: " + newEmailAccount.getProtocol());

		if ((server != null) && (server.length() > 0)) {
			Log.e("DC", "getEmailAccount  server: " + server);
		}
		if ((port != null) && (port.length() > 0)) {
			Log.e("DC", "getEmailAccount  port: " + port);
		}
		if ((smtpHost != null) && (smtpHost.length() > 0)) {
			Log.e("DC", "getEmailAccount  smtp host: " + smtpHost);
		}
		if ((smtpPort != null) && (smtpPort.length() > 0)) {
			Log.e("DC", "getEmailAccount  smtp port: " + smtpPort);
		}

		return newEmailAccount;
	}

	/**
	 * The onClick listener for both "submit" and "help" buttons
	 * 
	 * @param v: The view that was clicked.
	 */
	public void onClick(View v) {

		int id = v.getId();
		Context mContext = getApplicationContext();

		// The offline check comes before the switch, so while offline neither help nor submit does
		// anything beyond the toast.
		if( false == HttpRequestHelper.isDeviceOnline(getApplicationContext())) {

			Log.e("DC", "Internet Connection Error");
			HttpRequestHelper.errorToast(mContext, R.string.util_check_data_connection);

		} else {

			switch (id) {

			case R.id.needHelpButton:
				Intent intent = new Intent(getBaseContext(), EmailHelpWebViewActivity.class);
				intent.putExtra("POSITION", typeIndex);
				startActivity(intent);
				break;

			case R.id.submitButton:
				Log.e("DC", "EmailSetup.onClick  submitButton");
				EmailAccount newEmailAccount = getEmailAccount();

				String newemail = newEmailAccount.getEmail();
				String newpass = newEmailAccount.getPassword();
				// Holds the message for the last failing check. Later checks overwrite earlier
				// ones, so the email address errors, checked last, take priority, and within each
				// pair "missing" beats "invalid". For example, an empty address and an empty
				// password show emailAddressMissing.
				int e = 0;

				if(empty(newpass)) {
					e = R.string.emailPasswordMissing;
				}

				// Server fields are validated only while the rows are shown. With hidden rows,
				// only the password and email address are checked.
				if(serverSettingsVisible) {

					String newport = newEmailAccount.getPort();
					if (!validPort(newport)) {
						e = R.string.incomingPortInvalid;
					}
					if(empty(newport)) {
						e = R.string.incomingPortMissing;
					}

					String newserver = newEmailAccount.getServer();
					if (!validServer(newserver)) {
						e = R.string.incomingServerInvalid;
					}
					if(empty(newserver)) {
						e = R.string.incomingServerMissing;
					}

					String newsmtphost = newEmailAccount.getSmtpHost();
					String newsmtpport = newEmailAccount.getSmtpPort();

					// The outgoing pair is optional: it is checked only when one of its fields is
					// filled. For example, a host of "mail.x.com" with an empty port fails
					// validPort and then empty, which gives outgoingPortMissing.
					if (!empty(newsmtphost)) {
						if (!validPort(newsmtpport)) {
							e = R.string.outgoingPortInvalid;
						}
						if(empty(newsmtpport)) {
							e = R.string.outgoingPortMissing;
						}
					}
					if(!empty(newsmtpport)) {
						if (!validServer(newsmtphost)) {
							e = R.string.outgoingServerInvalid;
						}
						if(empty(newsmtphost)) {
							e = R.string.outgoingServerMissing;
						}
					}
				}
				if(!validEmail(newemail)) {
					e = R.string.emailAddressInvalid;
				}
				if(empty(newemail)) {
					e = R.string.emailAddressMissing;
				}
				if (e != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getText(e).toString())
					.setTitle(getText(R.string.app_name).toString())
					.setCancelable(false)
					.setPositiveButton(getText(R.string.okay).toString(), null);
					AlertDialog alert = builder.create();
					alert.show();
					return;
				}
				// A matching stored address passes on its update flag. This flag is true only for
				// the entry marked in edit mode, so a new account with the same address keeps the
				// flag of the stored entry.
				if(naccounts!=null) {
					for(int i=0; i<naccounts.length; i++) {
						if(naccounts[i]==null) {
							continue;
						}						
						if(naccounts[i].getEmail().equalsIgnoreCase(newemail)) {
							// Another account with this email address already exists; in edit mode
							// (update set in onCreate) the stored one is replaced.
							newEmailAccount.setUpdate(naccounts[i].isUpdate());
							break;
						}
					}
				}

				// The indeterminate progress dialog stays up until the chosen task's onPostExecute
				// dismisses it.
				progressDialog = ProgressDialog.show(this, "", getText(R.string.emailProgress).toString(), true);

				Log.e("DC", "Submit Button  newEmailAccount.getProvider: " + newEmailAccount.getProvider());
				Log.e("DC", "Submit Button  serverSettingsVisible: " + serverSettingsVisible);
				// The unknown-provider path is taken only when no provider came from POSITION and
				// the user has not entered server settings. Every other case goes through the
				// known-provider task.
				if ((newEmailAccount.getProvider() == null) && !serverSettingsVisible) {
					// Call tasks for unknown provides
					new SetupUnKnownProviderAsyncTask().execute(new EmailAccount[] { newEmailAccount }); 
				}
				else {
					// Call tasks for known provides
					new SetupKnownProviderAsyncTask().execute(new EmailAccount[] { newEmailAccount }); 
				}
				break;
			}
		}
	}


	//---------------------------------------------------------
	// Create Options Menu
	//---------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.email_menu, menu);
		return true;
	}

	//---------------------------------------------------------
	// Options Menu Selected
	//---------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is not used, so every selection falls through to the default handling.
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	//---------------------------------------------------------------------
	// Dismiss the progress dialog through the handler
	//---------------------------------------------------------------------
	public void run() {
		// run is meant for a worker thread that has no Looper yet, because prepare throws on a
		// thread that already has one. The loop call then blocks that thread for as long as its
		// Looper runs.
		Looper.prepare();
		try {
			dismissDialog();
		} catch (Exception e) {
			Log.e("DC", "Exception", e);
		}
		Looper.loop();
	}

	//---------------------------------------------------------------------
	// Handler for dismissing the dialog
	//---------------------------------------------------------------------
	private void dismissDialog() {
		// The actual dismissal is posted to handler, so it runs on the handler's thread and not on
		// the calling thread.
		handler.sendEmptyMessage(0);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the activity, so
	 * handleMessage runs on that thread. The message content is ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
		}
	};

	//--------------------------------------------------------------
	// Handle On Resume
	//--------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("DC", "EmailSetupActivity.onResume");
		// Audio focus is taken on each resume and released in onPause, so the two calls stay
		// paired across the lifecycle.
		AudioFocusManager.getAudioFocus(this);
	}

	//--------------------------------------------------------------
	// Handle On Pause
	//--------------------------------------------------------------
	@Override
	protected void onPause() {
		super.onPause();
		Log.e("DC", "EmailSetupActivity.onPause");
		AudioFocusManager.releaseAudioFocus();
	}

	//---------------------------------------------------------------------
	// Input validation helpers
	//---------------------------------------------------------------------
	public static boolean validEmail(String email) {
		if (empty(email)) {
			return false;
		}
		Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		return (m.matches());
	}
	public static boolean empty(String val) {
		// Whitespace-only input counts as empty, the same as null.
		return ((val == null) || (val.trim().length() == 0));
	}
	public static boolean validPort(String port) {
		if (empty(port)) {
			return false;
		}
		// Only digits are required, and there is no range check, so "99999" passes and "-1" fails.
		Pattern p = Pattern.compile("[0-9]+");
		Matcher m = p.matcher(port);
		return (m.matches());
	}	
	public static boolean validServer(String server) {
		if (empty(server)) {
			return false;
		}
		Pattern p = Pattern.compile(".+\\.[a-z]+");
		Matcher m = p.matcher(server);
		return (m.matches());
	}

	//---------------------------------------------------------------------
	// Set up an account whose provider or server settings are known.
	//---------------------------------------------------------------------
	private class SetupKnownProviderAsyncTask extends AsyncTask<EmailAccount, Void, EmailAccount> {
		/**
		 * This returns the same account object only when every check passed and setup is true. Any
		 * failed check or exception returns null, which onPostExecute reports as invalid
		 * credentials.
		 */
		protected EmailAccount doInBackground(EmailAccount... params) {

			Log.e("DC", "SetupKnownProviderAsyncTask.doInBackground!");
			EmailAccount result = null;
			boolean state;
			try {

				EmailSetupTasks.getSettingsForKnownDomain(params[0]);
				state = EmailSetupTasks.incomingServerCheck(params[0]);
				if (state) {
					if (!empty(params[0].getSmtpHost())) {
						// The SMTP check runs only when a host was entered and the server rows are
						// shown. Otherwise the incoming check alone decides the result.
						if (serverSettingsVisible) {
							state = EmailSetupTasks.checkSmtpValidity(params[0]);
						}
					}
					if (state) {
						params[0].setSetup(true);
						result = params[0];
					} 
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DC", "SetupKnownProviderAsyncTask.doInBackground  Exception: " + e.toString());
			}
			return result;
		}

		/**
		 * Like every AsyncTask onPostExecute, this runs on the UI thread, so it can touch dialogs
		 * and finish the activity.
		 */
		protected void onPostExecute(EmailAccount result) {

			Log.e("DC", "SetupKnownProviderAsyncTask.onPostExecute!");

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				Log.e("DC", "SetupKnownProviderAsyncTask.onPostExecute!  setup: " + result.isSetup());
				if (result.isSetup()) {
					EmailAccountDbHelper myDBHelper = new EmailAccountDbHelper(getApplicationContext());
					myDBHelper.storeEmailSetup(result);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();

					// Record that an account exists...
					editor.putInt("num_accounts", 1);
					editor.commit();

					setResult(RESULT_OK);

					finish();
				}
			} else {				
				Log.e("DC", "SetupKnownProviderAsyncTask.onPostExecute  result=null!");
				AlertDialog.Builder builder = new AlertDialog.Builder(EmailSetupActivity.this);
				builder.setMessage(getText(R.string.checkCreds).toString())
				.setTitle(getText(R.string.invalidCreds).toString())
				.setCancelable(false)
				.setPositiveButton(getText(R.string.okay).toString(), null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	//---------------------------------------------------------------------
	// Set up an account whose provider is unknown: check known domains,
	// then look the settings up, else fall back to gmail settings.
	//---------------------------------------------------------------------
	private class SetupUnKnownProviderAsyncTask extends AsyncTask<EmailAccount, Void, EmailAccount> {
		/**
		 * The result of the last lookup step is kept unless the final incoming check on params[0]
		 * succeeds. So a non-null, not-set-up result can reach onPostExecute and trigger the
		 * protocol prompt.
		 */
		protected EmailAccount doInBackground(EmailAccount... params) {

			Log.e("DC", "SetupUnKnownProviderAsyncTask.doInBackground!");
			EmailAccount result = null;
			boolean state;
			try {

				result = EmailSetupTasks.checkForKnownDomain(params[0]);

				// When checkForKnownDomain does not set up the account, EmailVotgLookup is tried
				// next. If that lookup returns null, the account falls back to the gmail settings.
				if (!result.isSetup()) {
					result = EmailVotgLookup.lookupSettings(params[0], "userAgent");
					if (result != null) {
						EmailSetupTasks.incomingServerCheck(result);
						Log.e("DC", "SetupKnownProviderAsyncTask  after incomingServerCheck!");
					} else {
						params[0].setProvider("gmail");
						EmailSetupTasks.getSettingsForKnownDomain(params[0]);
					}
				}
				// Success is always decided by this check on params[0], whichever branch ran
				// above.
				state = EmailSetupTasks.incomingServerCheck(params[0]);
				if (state) {
					params[0].setSetup(true);
					result = params[0];
				} 
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DC", "SetupUnKnownProviderAsyncTask.doInBackground  Exception: " + e.toString());
			}
			return result;
		}

		protected void onPostExecute(EmailAccount result) {

			Log.e("DC", "SetupUnKnownProviderAsyncTask.onPostExecute!");

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				Log.e("DC", "SetupUnKnownProviderAsyncTask.onPostExecute!  setup: " + result.isSetup());
				// A non-null result that is not set up reveals the server rows, so the user can
				// edit them. That sets serverSettingsVisible, and the next submit therefore goes
				// through SetupKnownProviderAsyncTask.
				if (result.isSetup()) {
					EmailAccountDbHelper myDBHelper = new EmailAccountDbHelper(getApplicationContext());
					myDBHelper.storeEmailSetup(result);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();

					// Record that an account exists...
					editor.putInt("num_accounts", 1);
					editor.commit();

					setResult(RESULT_OK);

					finish();
				} else {
					// prompt for protocol
					setServerVisibility(View.VISIBLE);
					Log.e("DC", "SetupUnKnownProviderAsyncTask.onPostExecute!  show fragment!");
					FragmentManager fragmentManager = getSupportFragmentManager();		
					EmailProtocolDialogFragment protocolDialog = new EmailProtocolDialogFragment();
					protocolDialog.show(fragmentManager, EmailProtocolDialogFragment.TAG);
				}
			} else {				
				Log.e("DC", "SetupUnKnownProviderAsyncTask.onPostExecute  result = null!");
				// prompt for protocol
				FragmentManager fragmentManager = getSupportFragmentManager();		
				EmailProtocolDialogFragment protocolDialog = new EmailProtocolDialogFragment();
				protocolDialog.show(fragmentManager, EmailProtocolDialogFragment.TAG);
			}
		}
	}

	//---------------------------------------------------------------------
	// Set up an account by guessing the protocol.
	//---------------------------------------------------------------------
	private class SetupUnKnownProtocolAsyncTask extends AsyncTask<EmailAccount, Void, EmailAccount> {
		protected EmailAccount doInBackground(EmailAccount... params) {

			Log.e("DC", "SetupUnKnownProtocolAsyncTask.doInBackground!");
			EmailAccount result = null;
			try {
				// If tryGuess returns a set-up account, the original params[0] is marked and
				// returned instead. Otherwise tryGuess's own result, possibly null, is returned.
				result = EmailSetupTasks.tryGuess(params[0]);
				if (result != null && result.isSetup()) {
					params[0].setSetup(true);
					result = params[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DC", "SetupUnKnownProtocolAsyncTask.doInBackground  Exception: " + e.toString());
			}
			return result;
		}

		protected void onPostExecute(EmailAccount result) {

			Log.e("DC", "SetupUnKnownProtocolAsyncTask.onPostExecute!");

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				Log.e("DC", "SetupUnKnownProtocolAsyncTask.onPostExecute!  setup: " + result.isSetup());
				if (result.isSetup()) {
					EmailAccountDbHelper myDBHelper = new EmailAccountDbHelper(getApplicationContext());
					myDBHelper.storeEmailSetup(result);

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor editor = preferences.edit();

					// Record that an account exists...
					editor.putInt("num_accounts", 1);
					editor.commit();

					setResult(RESULT_OK);
					finish();
				} else {
					// Unlike the null branch below, a non-set-up result also reveals the server
					// rows before the help dialog appears.
					setServerVisibility(View.VISIBLE);
					Log.e("DC", "SetupUnKnownProtocolAsyncTask.onPostExecute!  show fragment!");
					// prompt for protocol
					FragmentManager fragmentManager = getSupportFragmentManager();
					EmailProtocolHelpDialogFragment protocolDialog = new EmailProtocolHelpDialogFragment();		
					protocolDialog.show(fragmentManager, EmailProtocolHelpDialogFragment.TAG);

				}
			} else {				
				Log.e("DC", "SetupUnKnownProtocolAsyncTask.onPostExecute  result = null!");
				// prompt for protocol
				FragmentManager fragmentManager = getSupportFragmentManager();
				// Both failure branches show EmailProtocolHelpDialogFragment, not the
				// EmailProtocolDialogFragment used by the unknown-provider task.
				EmailProtocolHelpDialogFragment protocolDialog = new EmailProtocolHelpDialogFragment();		
				protocolDialog.show(fragmentManager, EmailProtocolHelpDialogFragment.TAG);
			}
		}
	}
}
