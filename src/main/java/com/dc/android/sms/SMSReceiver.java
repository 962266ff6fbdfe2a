/*
 * Handles incoming SMS broadcasts, but only when MainService reports it has started and the
 * on/off, read-SMS and EULA preferences are all true. It parses the "pdus" extra into messages and
 * merges parts from the same sender with combineSms. It then starts SynthesisService once per
 * merged message, passing the sender, the body and the SMS auto-reply flag as extras.
 */
package com.dc.android.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.dc.android.MainService;

public class SMSReceiver extends BroadcastReceiver {

	private Context myContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ( MainService.SERVICE_STARTED)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean DC_ON = prefs.getBoolean("on_off_pref", false);
			// Reading SMS defaults to on, while the master switch, auto-reply and EULA acceptance
			// default to off.
			boolean DC_SMS_ON = prefs.getBoolean("read_sms_pref", true);
			boolean DC_SMS_AUTO_REPLY = prefs.getBoolean("sms_auto_reply_pref", false);
			boolean DC_EULA = prefs.getBoolean("eula", false);
			
			myContext = context;
			Log.e("DC", "Autoreply for SMS - " + DC_SMS_AUTO_REPLY);
			Log.e("DC", "DC on? - " + DC_ON);
			if(DC_ON && DC_SMS_ON && DC_EULA)
			{
				
				Bundle bundle = intent.getExtras();
				if(bundle != null)
				{
					Object pdus[] = (Object[])bundle.get("pdus");
					SmsMessage msgs[] = new SmsMessage[pdus.length];
					for(int i=0; i<msgs.length; i++)
					{
						msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
					}
					DcSms[] combinedMsgs = combineSms(msgs);
					// combineSms can leave null slots at the end of its array, and those are
					// skipped here.
					for( int i=0; i<combinedMsgs.length; i++ )
					{
						if(combinedMsgs[i] != null )
						{
							try
							{

								String address = combinedMsgs[i].getOriginatingAddress();
								String msgBody = combinedMsgs[i].getMessageBody();
								Log.d("DC", "combined sms "+i+" originatingAddress: "+address + " messageBody: "+ msgBody);
								
								// The service is addressed by an action string made of the package
								// name plus "SynthesisService".
								Intent SMSService = new Intent(context.getPackageName() + "." +  SynthesisService.class.getSimpleName());
								SMSService.putExtra("DC_FROM", address);
								SMSService.putExtra("DC_MESSAGE", msgBody);
								SMSService.putExtra("DC_SMS_AUTO_REPLY", DC_SMS_AUTO_REPLY);
								myContext.startService(SMSService);
								
							}
							catch( Exception e)
							{
								Log.e("DC","Exception",e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Groups PDUs by originating address and appends their bodies in arrival order. Each new
	 * sender takes the next slot from index 0, so the array has one slot per PDU and unused slots
	 * at the end stay null. For example, PDUs from A, B, A give [A: body1+body3, B: body2, null].
	 */
	private static DcSms[] combineSms(SmsMessage[] incomingSMSs)
	{
		int nbrOfpdus = incomingSMSs.length;

		DcSms[] combinedSMSs = new DcSms[nbrOfpdus];

		int j=0;
		for(int i=0; i<nbrOfpdus; i++)
		{
			String incomingAddress = incomingSMSs[i].getOriginatingAddress();

			int exist = -1;
			// Only the filled slots below j are searched; each sender occupies a single slot, so
			// at most one matches.
			for(int k=0; k<j; k++)
			{
				if(incomingAddress.equals(combinedSMSs[k].getOriginatingAddress()))
				{
					exist = k;
				}
			}

			if(exist < 0) // no previous smspart of sms from this address
			{
				combinedSMSs[j] = new DcSms(incomingSMSs[i].getOriginatingAddress() , incomingSMSs[i].getMessageBody()); 
				j++;
			}
			else 
			{
				Log.d("DC", "COMBINING " + i + " " + exist);
				String previousparts = combinedSMSs[exist].getMessageBody();
				String msgString = previousparts + incomingSMSs[i].getMessageBody();
				combinedSMSs[exist].setMessageBody(msgString);
			}
		}
		return combinedSMSs;
	}
	
}
