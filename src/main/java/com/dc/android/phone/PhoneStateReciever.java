/*
 * Tracks the telephony call state while MainService is running by storing an on_call flag in
 * default shared preferences. When the phone goes idle and hfAct_pref is true, it restarts
 * MainService with a HFACT extra, but only if SynthesisService reports that no SMS is playing.
 */
package com.dc.android.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dc.android.MainService;
import com.dc.android.sms.SynthesisService;

public class PhoneStateReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{ 
	  // Broadcasts arriving before the service is up are ignored, so neither on_call nor the
	  // service start changes.
	  if(MainService.SERVICE_STARTED)
	  {
		  TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		  SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		    
		  // The state is read from TelephonyManager, not from the intent; an unlisted value leaves
		  // onCall false.
		  int state = telephony.getCallState();
		  
		  SharedPreferences.Editor prefEdit = pubPrefs.edit();
		  
		  boolean onCall = false;
		  
	      switch (state)
	      {
	      	case TelephonyManager.CALL_STATE_IDLE:
	      		Log.e("DC", "PHONE_IDLE 0");
	      		onCall = false;
	      		break;
	      	case TelephonyManager.CALL_STATE_OFFHOOK:
	      		Log.e("DC", "PHONE_OFFHOOK 2");
	      		onCall = true;
	      		break;
	      	case TelephonyManager.CALL_STATE_RINGING:
	      		Log.e("DC", "PHONE_RINGING 1");
	      		onCall = true;
	      		break;
	      }
	      
	      // commit writes synchronously, so later reads of on_call see the new value.
	      prefEdit.putBoolean("on_call", onCall);
	      prefEdit.commit();
	      
	      if(onCall == false)
	      {
	    	  boolean hfAct = pubPrefs.getBoolean("hfAct_pref", false);
	    	  
	    	  // An SMS still playing blocks the restart, and onCall true skips this check
	    	  // entirely.
	    	  if(hfAct && !SynthesisService.SMSPlaying.get())
	    	  {
	    		  Intent service = new Intent(context.getApplicationContext(), MainService.class);
	    		  service.putExtra("HFACT", true);
	    		  
	    		  context.getApplicationContext().startService(service);
	    	  }
	      }
	   }
	} 
}
