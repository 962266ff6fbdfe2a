/*
 * Holds transient audio focus on the music stream while an activity is in front or audio plays,
 * and gives it back one second after both stop. Requesting focus saves the current system volume
 * and applies the app's saved volume. Releasing does the reverse: it saves the app volume and
 * restores the system one. Both volumes are kept in default shared preferences. getAudioFocus must
 * be called first, since it creates the static listener instance and loads the preferences that
 * the other static methods rely on.
 */
package com.dc.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dc.android.MainApplication;

public class AudioFocusManager implements  AudioManager.OnAudioFocusChangeListener, Runnable  {
	/**
	 * Delay in milliseconds before run checks the flags, so a stop followed quickly by a new start
	 * keeps focus instead of dropping and re-requesting it.
	 */
	private static final long DELAY = 1000;
	private static AudioFocusManager singleton = null; 
	private static boolean foreground = false;
	private static boolean haveFocus = false;
	private static boolean playing = false;
	private static AudioManager audioManager = null;
	private static SharedPreferences sharedPrefs = null;
	private static MainApplication mContext = null;
	
	
	private AudioFocusManager( Activity theContext ) {
		audioManager = (AudioManager)theContext.getSystemService(Context.AUDIO_SERVICE);
	}
	
	public static void getAudioFocus( Activity theContext ) {
		Log.i("AudioFocus", "AudioFocusManager.getAudioFocus");
		if ( null == singleton )  {
			singleton = new AudioFocusManager( theContext );
			mContext = (MainApplication)theContext.getApplicationContext();
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(theContext.getBaseContext());
			// -1 marks that no app volume has been saved yet.
			int appMediaVolume = sharedPrefs.getInt("app_media_volume", -1);
			if ( appMediaVolume != -1 ) {
				mContext.setApplicationVolume( appMediaVolume );
			}
		}
		
		boolean useSpeakerPhone = sharedPrefs.getBoolean("useSpeakerPhone", false);
		Log.e("DC","AudioFocusManager.getAudioFocus  useSpeakerPhone: " + useSpeakerPhone );
		if ( useSpeakerPhone ) {
			theContext.setVolumeControlStream( AudioManager.STREAM_VOICE_CALL );
		} else {
			theContext.setVolumeControlStream( AudioManager.STREAM_MUSIC );
		}
		
		if ( ! haveFocus ) {
			requestAudioFocus(true);
		}
		foreground = true;
	}
	
	
	public static void releaseAudioFocus() {
		Log.i("AudioFocus", "AudioFocusManager.releaseAudioFocus");
		foreground = false;
		// new Handler() binds to the calling thread's looper, so this must be called from a thread
		// that has one, such as the main thread.
		Handler mHandler = new Handler();
		mHandler.postDelayed(singleton, DELAY);
	}
	
	
	public static void beforeAudioPlay( ) {
		Log.i("AudioFocus", "AudioFocusManager.beforeAudioPlay");
		if ( ! haveFocus ) {
			requestAudioFocus(false);
		}
		playing = true;
	}
	
	
	public static void afterAudioPlay() {
		Log.i("AudioFocus", "AudioFocusManager.afterAudioPlay");
		playing = false;
		Handler mHandler = new Handler();
		mHandler.postDelayed(singleton, DELAY);
	}
	
	
	// true = visual true, aural false
	public static void requestAudioFocus( boolean fallBackMute ) {
		int result = audioManager.requestAudioFocus(
				singleton, AudioManager.STREAM_MUSIC,  AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		// A refusal is only logged, and haveFocus stays false so the next caller asks again; the
		// volume saving and switching below still run.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {  
			Log.e("AudioFocus", "AudioFocusManager.requestAudioFocus  could not get audio focus!  " + result );
		} else {
			haveFocus = true;
			Log.i("AudioFocus", "AudioFocusManager.requestAudioFocus  result: " + result);
		}
		
		// save current system volume
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Runs whether or not focus was granted, so each request overwrites the saved system
		// volume with the stream's current level.
		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.putInt("system_media_volume", currentVolume);
        prefsEditor.commit();

		// put us at the previous app media volume
		int appMediaVolume = sharedPrefs.getInt("app_media_volume", -1);
		if ( appMediaVolume != -1 ) {
			if ( ! audioManager.isBluetoothScoOn() ) {
				if ( fallBackMute ) {
					audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, appMediaVolume, AudioManager.FLAG_SHOW_UI );
				} else {
					audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, appMediaVolume, 0 );
				}
				Log.i("AudioFocus", "audioManager.setStreamVolume  APP v: " + appMediaVolume);
			}
		}
	}
	

	protected static void abandonAudioFocus() {
        int result = audioManager.abandonAudioFocus( singleton );
        // haveFocus is cleared only when the system accepts the abandon; otherwise it stays set
        // and run tries again the next time it is posted.
        if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
        	haveFocus = false;
        }
        Log.i("AudioFocus", "AudioFocusManager.abandonAudioFocus  result: "+result);
	}

    @Override
    public void onAudioFocusChange( int focusChange ) {
    	Log.i("AudioFocus", "AudioFocusManager.onAudioFocusChange: "+focusChange);
    }


	@Override
	public void run() {
		// Example: afterAudioPlay followed within one second by getAudioFocus leaves foreground
		// true, so this check fails and focus and volumes stay as they are.
		if ( haveFocus && !foreground && !playing ) {
			// save current app volume
			int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
	        prefsEditor.putInt("app_media_volume", currentVolume);
	        prefsEditor.commit();

			// restore the saved system volume
			int systemMediaVolume = sharedPrefs.getInt("system_media_volume", -1);
			if ( systemMediaVolume != -1 ) {
				if ( ! audioManager.isBluetoothScoOn() ) {
					audioManager.setStreamVolume( AudioManager.STREAM_MUSIC, systemMediaVolume, 0 );
					Log.i("AudioFocus", "audioManager.setStreamVolume  SYS v: " + systemMediaVolume);
				}
			}
			abandonAudioFocus();
		}
	}
}
