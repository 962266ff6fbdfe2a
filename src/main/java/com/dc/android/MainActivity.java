/*
 * Main screen for switching a background service on and off and showing its status, driven by the
 * shared on/off state held in MainApplication. On creation it stores a seed once, shows a EULA
 * until accepted, then prompts for e-mail setup. Button clicks change the shared state, redraw the
 * layout and forward the clicked view id to MainService. Broadcasts from MainApplication redraw
 * the layout or replace the status text while the screen is resumed. A separate exit broadcast
 * finishes the screen and stops the service. Left and right swipes rewind or stop the shared
 * AudioPlayer.
 */
package com.dc.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dc.android.MainApplication.AppButtonStatus;
import com.dc.android.email.EmailProviderListActivity;
import com.dc.android.media.AudioPlayer;
import com.dc.android.util.AudioFocusManager;
import com.dc.android.util.SimpleCrypto;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * Both point at the default shared preferences; the keys used here are "seedM", "eula" and
	 * "num_accounts".
	 */
	private SharedPreferences.Editor prefEdit;
	private SharedPreferences pubPrefs;
	private static final int DIALOG_EULA = 0;
	private static final int DIALOG_EMAIL_SETUP = 1;

	/**
	 * These view references are looked up lazily in updateLayout and cleared in onPause, so each
	 * resume fetches them again and re-attaches this activity as click listener.
	 */
	protected TextView appStatusText = null;
	protected View onButton = null;
	protected View offButton = null;
	protected View userGuideButton = null;
	protected View checkNowButton = null;
	protected ImageView leftLogoImage = null;
	protected ImageView centerLogoImage = null;

	private MainApplication mContext = null;

	/**
	 * The UI filter is registered only between onResume and onPause, while the exit filter stays
	 * registered from onCreate to onDestroy.
	 */
	IntentFilter ACTION_UI_UPDATE_FILTER;
	IntentFilter ACTION_EXIT_FILTER;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(MainApplication.TAG,"MainActivity.onCreate");
		// Lets the screen appear over the lock screen and switch the display on when started.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// The cast assumes the manifest declares MainApplication as the application class;
		// otherwise it throws ClassCastException.
		mContext = (MainApplication) getApplicationContext();

		ACTION_UI_UPDATE_FILTER = new IntentFilter();
		ACTION_UI_UPDATE_FILTER.addAction(MainApplication.ACTION_STATUS_MESSAGE);
		ACTION_UI_UPDATE_FILTER.addAction(MainApplication.ACTION_UPDATE_UI);
		ACTION_UI_UPDATE_FILTER.addAction(MainApplication.ACTION_WARNING_MESSAGE);

		ACTION_EXIT_FILTER = new IntentFilter();
		ACTION_EXIT_FILTER.addAction(MainApplication.ACTION_EXIT);

		registerReceiver(exitReceiver, ACTION_EXIT_FILTER);

		pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefEdit = pubPrefs.edit();

		// A seed is generated only when none is stored, so it is created on first launch and then
		// kept; commit writes synchronously.
		String seed = pubPrefs.getString("seedM", null);
		if(seed == null){
			String newSeed = SimpleCrypto.newSeed();
			// save locally
			prefEdit.putString("seedM", newSeed);
			prefEdit.commit();
			Log.v(MainApplication.TAG, "newSeed!");
		}
		
		// The later portrait request replaces this one, so the activity ends up locked to
		// portrait.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);// use
																			// this
																			// setting
																			// to
																			// avoid
																			// orientation
																			// changes
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		Log.v(MainApplication.TAG, "Eula: " + pubPrefs.getBoolean("eula", false));
		// Until "eula" is true the EULA dialog appears on every creation; showDialog builds it
		// through onCreateDialog.
		if (!pubPrefs.getBoolean("eula", false)) showDialog(DIALOG_EULA);	
		
		View view = findViewById(R.id.topLayout);
		// Left swipe rewinds only while audio is paused or playing; right swipe stops the player
		// whatever its state.
		view.setOnTouchListener(new OnSwipeTouchListener(getBaseContext()) {
		    public void onSwipeLeft() {
		    	Log.i(MainApplication.TAG,"swipe left  Rewind");
		    	AudioPlayer player = AudioPlayer.getInstance();
		    	AudioPlayer.AudioPlayerState s = player.getState();
		    	if(s == AudioPlayer.AudioPlayerState.PAUSED || s == AudioPlayer.AudioPlayerState.PLAYING){
		    		player.rewind();
		    	}
		    }
		    public void onSwipeRight(){
		    	Log.i(MainApplication.TAG,"swipe right  Skip");
		    	AudioPlayer player = AudioPlayer.getInstance();
		    	player.stop();
		    }
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		if (id == DIALOG_EULA) {
			// Load the view for the EULA
			TextView message = new TextView(this);
			String eulaText = getString(R.string.eula);
			SpannableString s = new SpannableString(Html.fromHtml(eulaText)); 
			message.setText(s);

			// Every listed state maps to white, so the text stays white whether enabled, checked
			// or pressed.
			int[][] states = { { android.R.attr.state_enabled }, // enabled
					{ android.R.attr.state_enabled },
					{ android.R.attr.state_checked },
					{ android.R.attr.state_pressed } // pressed
			};

			int[] colors = { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE };
			ColorStateList csl = new ColorStateList(states, colors);
			message.setTextColor(csl);
			message.setMovementMethod(LinkMovementMethod.getInstance());
			// Caps the visible EULA text at 28 lines.
			message.setMaxLines(28);
			message.setPadding(10, 10, 10, 10);

			// Create the dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(message);
			builder.setTitle(getText(R.string.app_name));
			// Not cancelable, so Back cannot dismiss it; the user must accept or exit.
			builder.setCancelable(false);

			// Handling the accept flag
			builder.setPositiveButton(getText(R.string.accept).toString(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							prefEdit.putBoolean("eula", true);
							prefEdit.commit();

							// The buttons may be null here because onPause clears them, so they
							// are fetched before being passed to onClick.
							if (offButton == null) {
								offButton = findViewById(R.id.off_button);
								offButton.setOnClickListener(MainActivity.this);
							}
							if (onButton == null) {
								onButton = findViewById(R.id.on_button);
								onButton.setOnClickListener(MainActivity.this);
							}
							// Simulates an off-button press: from INACTIVE with volume 5 this sets
							// ACTIVATING and sends the button id to MainService; with volume 0 it
							// only shows a toast.
							MainActivity.this.onClick(offButton);
							showDialog(DIALOG_EMAIL_SETUP);
							
						}
					});

			// Handling the refuse flag
			builder.setNegativeButton(getText(R.string.exit).toString(),	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Refusal stores false and finishes, so the EULA returns on the next
						// launch.
						prefEdit.putBoolean("eula", false);
						prefEdit.commit();
						finish();
					}
			});
			
			// Create the alert dialog box
			dialog = builder.create();
			// Any dismissal finishes the activity unless "eula" was committed as true first, which
			// the accept handler does before the dialog closes.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				public void onDismiss(DialogInterface dg){
					boolean accept = pubPrefs.getBoolean("eula", false);
					if(accept == false) finish();
				}
			});

		} else if (DIALOG_EMAIL_SETUP == id) {
			// Load the view for the e-mail setup prompt
			TextView message = new TextView(this);

			int[][] states = { { android.R.attr.state_enabled }, // enabled
					{ android.R.attr.state_enabled },
					{ android.R.attr.state_checked },
					{ android.R.attr.state_pressed } // pressed
			};

			int[] colors = { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE };
			ColorStateList csl = new ColorStateList(states, colors);
			message.setTextColor(csl);
			message.setPadding(10, 10, 10, 10);
			message.setText(getText(R.string.emailSetupPrompt));
			message.setMovementMethod(LinkMovementMethod.getInstance());

			// Create the dialog box
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(message);
			builder.setTitle(getText(R.string.app_name));
			builder.setCancelable(false);

			// Captured because inside the listeners "this" is the listener, not the activity.
			final Activity activity = this;
			// Handling the accept flag
			builder.setPositiveButton(getText(R.string.emailSetupNow).toString(),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent emailProviderListActivity = new Intent(activity,EmailProviderListActivity.class);
							startActivity(emailProviderListActivity);
						}
					});

			// Handling the refuse flag
			builder.setNegativeButton(getText(R.string.emailSetupSkip).toString(),	
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Skipping e-mail setup only shows a notice; its OK button has no listener
						// and just closes it.
						AlertDialog.Builder skipEmail = new AlertDialog.Builder(activity);
						skipEmail.setMessage(R.string.emailSetupSkipOnlySMS);
						skipEmail.setPositiveButton(getText(R.string.emailSetupOK),null);
						AlertDialog emailAlert = skipEmail.create();
						emailAlert.show();
					}
			});
			dialog = builder.create();
			
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Shows or hides views from the current on/off status and the number of configured mail
	 * accounts.
	 */
	private void updateLayout() {
		Log.d(MainApplication.TAG, "Update Layout Called ------>>>>");

		AppButtonStatus onOffStatus = mContext.getOnOffButtonStatus();

		if (leftLogoImage == null)
			leftLogoImage = (ImageView) findViewById(R.id.listenndrive);
		if (centerLogoImage == null)
			centerLogoImage = (ImageView) findViewById(R.id.listenndrive2);
		if (userGuideButton == null) {
			userGuideButton = findViewById(R.id.user_guide_button);
			userGuideButton.setOnClickListener(this);
		}
		if (appStatusText == null)
			appStatusText = (TextView) findViewById(R.id.status_display);

		if (offButton == null) {
			offButton = findViewById(R.id.off_button);
			offButton.setOnClickListener(this);
		}
		if (onButton == null) {
			onButton = findViewById(R.id.on_button);
			onButton.setOnClickListener(this);
		}

		// Off is enabled only when ACTIVE and on only when INACTIVE, so both stay disabled during
		// ACTIVATING and DEACTIVATING.
		offButton.setEnabled((onOffStatus == AppButtonStatus.ACTIVE));
		onButton.setEnabled((onOffStatus == AppButtonStatus.INACTIVE));

		switch (onOffStatus) {
		// INVISIBLE leaves visibilities unchanged; only the enabled flags above apply.
		case INVISIBLE:
			Log.e(MainApplication.TAG, "onOffStatus - INVISIBLE State");
			break;

		case ACTIVE:
			leftLogoImage.setVisibility(View.VISIBLE);
			centerLogoImage.setVisibility(View.INVISIBLE);
			offButton.setVisibility(View.VISIBLE);
			onButton.setVisibility(View.INVISIBLE);
			appStatusText.setVisibility(View.VISIBLE);
			break;

		case INACTIVE:
			leftLogoImage.setVisibility(View.INVISIBLE);
			centerLogoImage.setVisibility(View.VISIBLE);
			onButton.setVisibility(View.VISIBLE);
			offButton.setVisibility(View.INVISIBLE);
			break;

		case ACTIVATING:
			appStatusText.setVisibility(View.INVISIBLE);
			break;

		case DEACTIVATING:
			appStatusText.setVisibility(View.INVISIBLE);
			break;

		default:
			Log.e(MainApplication.TAG, "onOffStatus - Unknown State");
		}

		if (checkNowButton == null) {
			checkNowButton = findViewById(R.id.check_now_button);
			checkNowButton.setOnClickListener(this);
		}			
			
		boolean emailSetup = pubPrefs.getInt("num_accounts",0) > 0;
		Log.e(MainApplication.TAG,"updateLayout  emailSetup: " + emailSetup);
 
		// Check-now shows only when ACTIVE with at least one account; otherwise, for example
		// INACTIVE with 0 accounts, the status reads the texts-only message.
		if (onOffStatus == AppButtonStatus.ACTIVE && emailSetup) {
			checkNowButton.setVisibility(View.VISIBLE);
		} else {
			checkNowButton.setVisibility(View.INVISIBLE);
			if(emailSetup) {
				appStatusText.setText("");
			} else {
				appStatusText.setText(getString(R.string.readTextsOnly));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	/**
	 * Finishes this screen and also stops MainService, so the background work ends too.
	 */
	private void exit() {
		Log.e(MainApplication.TAG, "exit!");
		finish();
		Intent exitActivity = new Intent(mContext, MainService.class);
		mContext.stopService(exitActivity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		case R.id.exit:
			Log.e(MainApplication.TAG, "onOptionsItemSelected  exit!");
			exit();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}

	@Override
	protected void onDestroy() {
		Log.e(MainApplication.TAG, "MainActivity.onDestroy  called");
		// Pairs with the registration in onCreate.
		unregisterReceiver(exitReceiver);
		super.onDestroy();
		Log.d(MainApplication.TAG, "MainActivity.onDestroy  done");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(MainApplication.TAG, "MainActivity.onPause");
		// Marks the UI hidden in MainApplication and stops listening for UI broadcasts before
		// clearing the views.
		mContext.setAppUIState(MainApplication.AppUIStatus.INVISIBLE);
		unregisterReceiver(uiUpdateReceiver);
		
		// Remove listeners on all the buttons
		offButton.setOnClickListener(null);
		offButton = null;
		onButton.setOnClickListener(null);
		onButton = null;
		checkNowButton.setOnClickListener(null);
		checkNowButton = null;

		appStatusText.setText("");
		appStatusText = null;

		// Focus is released on every pause and requested again in onResume.
		AudioFocusManager.releaseAudioFocus();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(MainApplication.TAG, "MainActivity.onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.e(MainApplication.TAG, "MainActivity.onStop");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e(MainApplication.TAG, "MainActivity.onResume");
		mContext.setAppUIState(MainApplication.AppUIStatus.VISIBLE);
		
		// Start the background MainService
		Intent EmailSourceService = new Intent(this, MainService.class);
		startService(EmailSourceService);

		// Views are fetched before registering, because the sticky status broadcast from
		// MainApplication is delivered as soon as the receiver registers.
		updateLayout();
		registerReceiver(uiUpdateReceiver, ACTION_UI_UPDATE_FILTER);
		AudioFocusManager.getAudioFocus(this);
	}

	/**
	 * The on button acts only from INACTIVE; the off button toggles, ACTIVE to DEACTIVATING or
	 * INACTIVE to ACTIVATING; both refuse to activate at volume 0. Check-now always forwards,
	 * while the user guide only opens its screen.
	 */
	public void onClick(View v) {
		boolean reqButtonPressed = false;
		final int viewId = v.getId();

		switch (viewId) {
		case R.id.on_button:
			Log.d(MainApplication.TAG, "on_button Clicked!!");
			AppButtonStatus buttonStatus = mContext.getOnOffButtonStatus();
			if (buttonStatus == AppButtonStatus.INACTIVE) {
				if (mContext.getApplicationVolume() == 0) {
					Log.e(MainApplication.TAG, "Can't turn on without VOLUME!");
					Toast.makeText(mContext, R.string.no_volume_on_start, Toast.LENGTH_SHORT).show();
				} else {
					reqButtonPressed = true;
					mContext.updateOnOffButton(AppButtonStatus.ACTIVATING);
				}
			}
			break;

		case R.id.off_button:
			Log.d(MainApplication.TAG, "off_button Clicked!!");
			buttonStatus = mContext.getOnOffButtonStatus();
			if (buttonStatus == AppButtonStatus.ACTIVE) {
				reqButtonPressed = true;
				mContext.updateOnOffButton(AppButtonStatus.DEACTIVATING);
			} else if (buttonStatus == AppButtonStatus.INACTIVE) {
				if (mContext.getApplicationVolume() == 0) {
					Log.e(MainApplication.TAG, "Can't turn on without VOLUME!");
					Toast.makeText(mContext, R.string.no_volume,Toast.LENGTH_SHORT).show();
				} else {
					reqButtonPressed = true;
					mContext.updateOnOffButton(AppButtonStatus.ACTIVATING);
				}
			}
			break;

		case R.id.check_now_button:
			reqButtonPressed = true;
			break;

		case R.id.user_guide_button:
			Intent userGuide = new Intent(mContext, UserGuideActivity.class);
			startActivity(userGuide);
			break;
			
		default:
		}
		// Redraws right away so the transitional state shows; updateOnOffButton also broadcasts
		// ACTION_UPDATE_UI when the state changes.
		updateLayout();
		if (reqButtonPressed) {
			Log.d(MainApplication.TAG, "UI request sent to MainService");
			Intent main = new Intent(mContext, MainService.class);
			// The service receives the clicked view id under "BUTTON" to tell which button was
			// pressed.
			main.putExtra("BUTTON", viewId);
			mContext.startService(main);
		}
	}

	/**
	 * Handles the status-text broadcast and the layout refresh request; other actions in the
	 * filter fall through with no effect.
	 */
	BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
		/**
		 * Overriding the Broadcast receiver for the intents of UI messages
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();

			if (action.equals(MainApplication.ACTION_STATUS_MESSAGE)) {
				final AppButtonStatus appStatus = mContext.getOnOffButtonStatus();

				// The check skips updates while the views are not yet fetched.
				if ((appStatusText != null) && (checkNowButton != null)) {
					// When ACTIVE, the on message is shown only if accounts exist, otherwise the
					// texts-only message; INACTIVE hides check-now and shows the off message;
					// transitional states clear the text.
					if (appStatus == AppButtonStatus.ACTIVE) {
						final String msg = intent.getStringExtra(MainApplication.EXTRA_STATE_ON_MSG);
						Log.d(MainApplication.TAG, "MainActivity.onReceive  msg: " + msg);
						if (msg != null) {
							boolean emailSetup = pubPrefs.getInt("num_accounts",0) > 0;
							if(emailSetup) {
								checkNowButton.setVisibility(View.VISIBLE);
								appStatusText.setText(msg);
								appStatusText.setVisibility(View.VISIBLE);
							} else {
								checkNowButton.setVisibility(View.INVISIBLE);
								appStatusText.setText(getString(R.string.readTextsOnly));
							}
						}
					} else if (appStatus == AppButtonStatus.INACTIVE) {
						checkNowButton.setVisibility(View.INVISIBLE);
						String msg = intent.getStringExtra(MainApplication.EXTRA_STATE_OFF_MSG);
						if (msg != null) {
							appStatusText.setText(msg);
							appStatusText.setVisibility(View.VISIBLE);
						}
					} else {
						appStatusText.setText("");
					}
				}

			} else if (action.equals(MainApplication.ACTION_UPDATE_UI)) {
				updateLayout();
			}
		}
	};

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String actionString = intent.getAction();
			// The action is checked for null before comparison, and only the exit action triggers
			// exit.
			if ((actionString != null)	&& actionString.equals(MainApplication.ACTION_EXIT)) {
				Log.e(MainApplication.TAG, "exitReceiver  exit!");
				exit();
			}
		}
	};
}
