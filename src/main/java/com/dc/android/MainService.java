package com.dc.android;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dc.android.email.SourcingScheduler;
import com.dc.android.media.AudioPlayer;
import com.dc.android.media.MediaButtonListener;
import com.dc.android.media.NarratorMessageProcessor;
import com.dc.android.sms.SMSReceiver;
import com.dc.android.util.AudioFocusManager;
import com.dc.android.util.DBHelper;

import java.util.concurrent.atomic.AtomicBoolean;

// The main service.  A single instance of DC runs as a service.
public class MainService extends Service {

	final static String CLASS_NAME = MainService.class.getSimpleName();
	// Other classes can check this static variable to verify
	// whether the Service is actually running.
	public static volatile boolean SERVICE_STARTED = false;
	
	private MainApplication mContext = null;
	HandlerThread backgroundWorker = null;
	Handler backgroundHandler = null;
	// component holding the messages to be played
	private NarratorMessageProcessor messageProcessor;
	// async email checker
	SourcingScheduler sourcingScheduler;
	// Status Intent for UI updates
	Intent appStatusIntent;
	
	// Listen to public preferences changes
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefListen = null;
	private SharedPreferences pubPrefs;
	private SharedPreferences.Editor prefEdit;
	
	// receiver that handles incoming text messages
	SMSReceiver smsReceiver = new SMSReceiver(); 
	
	// receiver that manages media buttons ( volume keys)
	MediaButtonListener mediaButtonListener = new MediaButtonListener();

	// When composing the user may be listening to music or news
	public static final AtomicBoolean ComposePlaying = new AtomicBoolean(false);
	static final Object playerLock = new Object();
	// delay in millis after a call ends before resuming audio
	private static final int REWIND_DELAY = 3000;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind. The service is used only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("DC", "MainService Created");
		SERVICE_STARTED = true;
		
		// get the application context
		mContext = (MainApplication) getApplicationContext();		
	
		// create and start background thread
		backgroundWorker = new HandlerThread("MainService - Background Thread");
		backgroundWorker.start();
		backgroundHandler = new Handler(backgroundWorker.getLooper());
		
		// setup voice message processor 
		messageProcessor = NarratorMessageProcessor.INSTANCE;
		messageProcessor.initialize(mContext);
		// create email sourcing scheduler
		sourcingScheduler = new SourcingScheduler(mContext);
		
		pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefEdit = pubPrefs.edit();
		
		// run Database update
        DBHelper myDBHelper = new DBHelper(mContext);
        SQLiteDatabase myDB = myDBHelper.getWritableDatabase();
        try {
        	Log.i("DC", "db version " + myDB.getVersion());
        	// Any database older than version 6 is upgraded straight to 6 through the helper's
        	// onUpgrade.
        	if (myDB.getVersion() < DBHelper.DATABASE_VERSION) {
        		myDBHelper.onUpgrade(myDB, myDB.getVersion(), DBHelper.DATABASE_VERSION);
            	Log.i("DC", "DB updated!");
        	}
        	else
        		Log.i("DC", "DB up to date!");
        }
        catch (Exception ex) {
        	Log.e("DC", "Update database error", ex);
        } 
        finally {
        	// Both the database and the helper are closed even if the upgrade threw.
        	myDB.close();
        	myDBHelper.close();
        }
        
        // start in the off state
		mContext.updateOnOffButton(MainApplication.AppButtonStatus.INACTIVE);
		// Forces the off state on every service creation. The listener is only registered below,
		// so this commit triggers no on/off handling.
		prefEdit.putBoolean("on_off_pref", false);
		prefEdit.commit();
		
        pubPrefs.registerOnSharedPreferenceChangeListener(null);
        mPrefListen = new pubPrefsListener();
		pubPrefs.registerOnSharedPreferenceChangeListener(mPrefListen);
		
		// create SMS receiver
		IntentFilter smsIntents = new IntentFilter();
		smsIntents.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(smsReceiver, smsIntents);

		// create media button listener
		IntentFilter mediaButtonIntents = new IntentFilter();
		mediaButtonIntents.addAction("android.media.VOLUME_CHANGED_ACTION");
		// Highest possible priority for this receiver's filter.
		mediaButtonIntents.setPriority(Integer.MAX_VALUE);
		registerReceiver(mediaButtonListener, mediaButtonIntents);

		Log.d("DC", "SourcingService started");
		
	}

	@Override
	public void onDestroy() {
		SERVICE_STARTED = false;
		// first stop checking email
		prefEdit.putBoolean("on_off_pref", false);
		prefEdit.commit();
		Log.d("DC", "requesting stop for Sourcing Email");
		sourcingScheduler.stopSourcing();
		Log.d("DC", "SourcingService stopped");
		Intent newIntent = new Intent();
		newIntent.setAction(MainApplication.ACTION_EXIT);
		mContext.sendBroadcast(newIntent);
		backgroundWorker.quit();
		this.unregisterReceiver(smsReceiver); 
		this.unregisterReceiver(mediaButtonListener);
		super.onDestroy();
		// Kills the whole application process, not just the service. It runs after the exit
		// broadcast and after super.onDestroy.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		handleIntent(intent);
		// Returns the base Service default, which may restart the service with a null Intent.
		// handleIntent tolerates that.
		return super.onStartCommand(intent, flags, startId);
	}

	private void handleIntent(final Intent intent) {
		// A null Intent is ignored.
		if (intent != null) {
			if (intent.hasExtra("BUTTON")) {
				Log.d("DC", "Processing Button Action Request");
				// -1 marks a missing or unusable "BUTTON" extra. Such requests are dropped without
				// a log entry.
				int viewId = intent.getIntExtra("BUTTON", -1);
				if (viewId != -1) {
					switch (viewId) {
					case R.id.on_button:
					case R.id.off_button:
						// user action from the app, change preference accordingly
						// user action triggers a change in button text
						MainApplication.AppButtonStatus buttonStatus = mContext.getOnOffButtonStatus();
						// The preference changes only while the button is in a transitional state.
						// Otherwise the commit writes the value unchanged.
						if (buttonStatus == MainApplication.AppButtonStatus.ACTIVATING) {
							prefEdit.putBoolean("on_off_pref", true);
						} 
						else if (buttonStatus == MainApplication.AppButtonStatus.DEACTIVATING) {
							prefEdit.putBoolean("on_off_pref", false);
						}
						prefEdit.commit();
						break;
					case R.id.check_now_button:
						// force email checking
						sourcingScheduler.checkNow();
						break;
					default:
						Log.e("DC", "UNKNOWN BUTTON REQUESTED");
						break;
					}
				}
			} 
			else
				// unmanaged intent
				Log.d("DC", "Unknown intent received!  action: " + intent.getAction());
		}
	}

	/**
	 * Track preferences changes to update UI and App status
	 * 
	 */
	protected class pubPrefsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		public pubPrefsListener() {
		}

		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, final String key) {
			final MainApplication mContext = MainService.this.mContext;
			// isOn is read once, on the thread delivering the change. The posted Runnable uses
			// this captured value, not the preference as it stands when the Runnable finally runs.
			final boolean isOn = MainService.this.pubPrefs.getBoolean("on_off_pref", false);
			
			// handle on_off change
			if ("on_off_pref".equals(key)) {
				// Logged with tag "TAG" rather than "DC", so these lines only show up when
				// filtering by that tag.
				Log.i("TAG", "ON_OFF in SourcingService - " + Thread.currentThread().getName());
				// Only moves the button into a transitional state. The background branch below
				// checks "!= ACTIVE" / "!= INACTIVE", so it still acts while the button shows
				// ACTIVATING or DEACTIVATING.
				if (isOn && mContext.getOnOffButtonStatus() == MainApplication.AppButtonStatus.INACTIVE)
					mContext.updateOnOffButton(MainApplication.AppButtonStatus.ACTIVATING);
				else if (!isOn && mContext.getOnOffButtonStatus() == MainApplication.AppButtonStatus.ACTIVE) 
					mContext.updateOnOffButton(MainApplication.AppButtonStatus.DEACTIVATING);
			}
			// Handle the rest of this change in a background thread
			backgroundHandler.post(new Runnable() {
				// on_call change must be handled asynchronously, because it may require to sleep and wait
				public void run() {
					if ("on_call".equals(key)) {
						boolean onCall = MainService.this.pubPrefs.getBoolean("on_call", false);
						if (isOn && onCall) {
							Log.d("DC","MainService.pubPrefsListener  Incoming Call");
							// pause audio
							AudioPlayer.getInstance().pause();
						} else if (isOn) {
							Log.d("DC","MainService.pubPrefsListener  Call Ended");
							// Sleeping blocks the single background thread. Any preference changes
							// posted meanwhile queue up behind it and run in order, up to
							// REWIND_DELAY (3000 ms) later.
							try {
								// wait after the call ends
								Thread.sleep(REWIND_DELAY);
							} catch (Exception e) {
								Log.d("DC", "MainService  sleep interrupted!");
							}
							// upon exiting from sleep, make sure that a new call has not been received			
							if (!MainService.this.pubPrefs.getBoolean("on_call", false)) {
								AudioFocusManager.requestAudioFocus(false);
								AudioPlayer audioPlayer = AudioPlayer.getInstance();
								AudioPlayer.AudioPlayerState aps = audioPlayer.getState();
								if (aps == AudioPlayer.AudioPlayerState.PAUSED)
									audioPlayer.rewind();
							}
						}
					} 
					// handle change on_off_pref
					else if ("on_off_pref".equals(key)) {
						Log.i("TAG", "ON_OFF in SourcingService - " + Thread.currentThread().getName());
						// determine the new on/off state
						if (isOn && mContext.getOnOffButtonStatus() != MainApplication.AppButtonStatus.ACTIVE) {
							// PROCESSING brackets the whole switch-on sequence and is reset to
							// IDLE at its end.
							mContext.setState(MainApplication.AppState.PROCESSING);
							AudioPlayer.getInstance().play(R.raw.lnd_on);
							Toast.makeText(mContext, R.string.dc_is_on, Toast.LENGTH_SHORT).show();
							mContext.updateUserInterfaceStatus("", isOn);
							mContext.updateOnOffButton(MainApplication.AppButtonStatus.ACTIVE);
							mContext.setState(MainApplication.AppState.IDLE);
							// The flag is committed before startSourcing, so the sourcing session
							// starts with it already set.
							prefEdit.putBoolean("new_source_session", true);
							prefEdit.commit();
							sourcingScheduler.startSourcing();
						} 
						else if (!isOn && mContext.getOnOffButtonStatus() != MainApplication.AppButtonStatus.INACTIVE) {
							mContext.setState(MainApplication.AppState.PROCESSING);
							// stop processing recorded or queued messages
							messageProcessor.stopProcessing();
							sourcingScheduler.stopSourcing();
							// play the deactivation message
							AudioPlayer.getInstance().play(R.raw.lnd_off);
							// adjust UI
							Toast.makeText(mContext, R.string.dc_is_off, Toast.LENGTH_SHORT).show();
							mContext.updateUserInterfaceStatus("", isOn);
							mContext.updateOnOffButton(MainApplication.AppButtonStatus.INACTIVE);
							mContext.setState(MainApplication.AppState.IDLE);
						}
					} 
					// handle change in number of accounts or read_email_pref
					else if ("num_accounts".equals(key) || "read_email_pref".equals(key)) {
						// Read fresh rather than using isOn, since this Runnable may run after
						// later changes to on_off_pref.
						boolean isOnPref = MainService.this.pubPrefs.getBoolean("on_off_pref", false);
						// With no stored count the default is 0, so sourcing stops.
						// read_email_pref defaults to true.
						boolean accounts = MainService.this.pubPrefs.getInt("num_accounts", 0) > 0;
						boolean readEmail = MainService.this.pubPrefs.getBoolean("read_email_pref", true);
						// source email only when on, with accounts, and email reading enabled
						if (!isOnPref || !accounts || !readEmail)
							sourcingScheduler.stopSourcing();
						else
							sourcingScheduler.startSourcing();
					}
				}
			});
		}
	}	
}
