/*
 * Saves the music-stream volume whenever a media button broadcast arrives, unless the "on_call"
 * preference is set. It reads the player state from the AudioPlayer singleton, which must already
 * exist because getInstance throws otherwise. A stopped player with an invisible interface means
 * the volume is stored as the system volume; any other case stores it as the application volume
 * and passes it to the application.
 */
package com.dc.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dc.android.MainApplication;
import com.dc.android.R;

public class MediaButtonListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.d("DC", "Media Button Action Detected  " + intent.toString());

        //check audio state
        AudioPlayer ap = AudioPlayer.getInstance();
        AudioPlayer.AudioPlayerState audioState = ap.getState();
        MainApplication mContext = (MainApplication)context.getApplicationContext();

        //check if we are on a call
        SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // A missing key counts as not on a call.
        boolean onCall = pubPrefs.getBoolean("on_call", false);
        if (!onCall) {
	        SharedPreferences.Editor prefEdit = pubPrefs.edit();
	        AudioManager amanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	        int volume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        
	        // if we are not playing and not visible, assume a system volume change
	        if ((audioState == AudioPlayer.AudioPlayerState.STOPPED) && (mContext.getAppUIState() == MainApplication.AppUIStatus.INVISIBLE)) {
	        	// Save System Volume
	        	Log.d("DC", "Save System Volume: " + volume);
	        	prefEdit.putInt("system_media_volume", volume);
	        } else {
	        	// Save Application Volume
	        	Log.d("DC", "Save Application Volume: " + volume);	        	
	        	prefEdit.putInt("app_media_volume", volume);
	        	mContext.setApplicationVolume(volume);
	        	// At zero a short notice tells the user nothing will be heard.
	        	if (volume == 0) {
	        		Toast.makeText(mContext, R.string.no_volume, Toast.LENGTH_SHORT).show();
	        	}
	        }
	        
	        // commit writes synchronously; each broadcast changes only one of the two volume keys.
	        prefEdit.commit();
        } else {
            Log.e("DC", "MediaButtonListener  ignoring volume change.  on call!");
        }
	}
}
