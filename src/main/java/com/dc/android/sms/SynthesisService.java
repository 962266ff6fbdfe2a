/*
 * Runs as an IntentService, so SMSReceiver's intents are handled one at a time off the main
 * thread. For each intent, if the device is online, it resolves the sender to a contact display
 * name. It wraps sender, name and body in a TYPE_SMS NarratorMessage and adds it to
 * NarratorMessageProcessor's shared INSTANCE. It then calls autoReplySMS when the auto-reply extra
 * is true. Exceptions are logged per intent.
 */
package com.dc.android.sms;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.dc.android.connection.HttpRequestHelper;
import com.dc.android.data.NarratorMessage;
import com.dc.android.media.NarratorMessageProcessor;

import java.util.concurrent.atomic.AtomicBoolean;

public class SynthesisService extends IntentService {
	public static final AtomicBoolean SMSPlaying = new AtomicBoolean(false);

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d("DC", "GOT HERE onStartCommand");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	
	
	public SynthesisService() {
		super("HttpService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("DC", "GOT HERE onHandleIntent");
		// When the device is offline the intent is simply not processed.
		if(HttpRequestHelper.isDeviceOnline(getApplicationContext()))
		{
			try 
			{		
				readSMS(getApplicationContext(), intent.getStringExtra("DC_FROM"), intent.getStringExtra("DC_MESSAGE"));
				if( intent.getBooleanExtra("DC_SMS_AUTO_REPLY",false) )
				{
					autoReplySMS(getApplicationContext(), intent.getStringExtra("DC_FROM") );
				}
			}
			catch (Exception e) 
			{
				Log.e("DC","Error in httpservice", e);
			}
		}
	}
	private void autoReplySMS(Context context, String address) {
		PreferenceManager.getDefaultSharedPreferences(context);
	}
	private synchronized void readSMS(Context context, String from, String msg)
	{
		// With no contact match, the digits-only number, or a sender name without digits, is used
		// as the name.
		NarratorMessage nm = new NarratorMessage(NarratorMessage.TYPE_SMS, getContactNameFromNumber(context,  from),from, msg, null, null);
		NarratorMessageProcessor.INSTANCE.add(nm);
	}

	/**
	 * The sender is reduced to digits and used as the PhoneLookup filter path, and the first
	 * matching row's display name replaces it.
	 */
	private String getContactNameFromNumber(Context context, String number) {

		String[] projection = new String[] {
			    ContactsContract.PhoneLookup.DISPLAY_NAME,
			    ContactsContract.PhoneLookup.NUMBER,
			};
		
		String temp = null;
		
		try
		{
			temp = stripGarbage(number);
			// a sender named without digits keeps its name
			if (temp.length() == 0) temp = number;
			Log.i("DC", temp);
		}
		catch( Exception e )
		{
			Log.e("DC","Exception",e);
		}
		
		// Build the filter URI from the stripped number
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, temp);
		
		// Look up the contact; falls back to the stripped number when nothing matches
		Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
		
		if (cursor.moveToFirst()) {
		    temp = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		    Log.i("DC", "Query result: " + temp);
		}
		cursor.close();
		
		return temp;
	}
	
    /**
     * Keeps only ASCII digits, in order; for example "+1 (234) 56-7" becomes "1234567", and a
     * string with no digits gives "".
     */
    public String stripGarbage(String s) {
        String good = "0123456789";
        String result = "";
        for ( int i = 0; i < s.length(); i++ ) {
           if ( good.indexOf(s.charAt(i)) >= 0 )
               result += s.charAt(i);
        }
        return result;
     }
}
