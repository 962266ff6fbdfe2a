/*
 * Single-instance enum that queues incoming narrator messages and plays them one at a time on a
 * background thread. add puts each message into an SMS or an email queue and sends START_REQUESTED
 * to a command thread, which posts messageProcessingTask to a separate processing thread. Each run
 * of that task takes at most one message, SMS before email, downloads its MP3 into a private file,
 * plays it to the end and may send an automatic reply. initialize must run once before add, and
 * the email queue's monitor doubles as the signal waitForEmailQueueToFinish blocks on.
 */
package com.dc.android.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.dc.android.MainApplication;
import com.dc.android.R;
import com.dc.android.connection.NarratorMediaClient;
import com.dc.android.data.NarratorMessage;
import com.dc.android.email.MailWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public enum NarratorMessageProcessor {
            
    /**
     * The only constant, so every caller shares the queues, threads and flags below.
     */
    INSTANCE;
    
    
    static final String CLASS_NAME = NarratorMessageProcessor.class.getSimpleName();
    
    /**
     * Besides holding email messages, this object's monitor is what waitForEmailQueueToFinish
     * waits on and what the processing task and clearEmailQueue notify.
     */
    private BlockingQueue<NarratorMessage> EmailQueue;
    private BlockingQueue<NarratorMessage> SMSQueue;
    

    /**
     * Holds the message being handled in the current run; storeMP3Bytes resets it to null when the
     * download fails, so replyMessage then skips that message.
     */
    private final AtomicReference<NarratorMessage> currentMessage = new AtomicReference<NarratorMessage>(null);
    /**
     * Set while a processing run is underway and cleared at its end.
     */
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Turns true when an email arrives at an empty email queue and false only when a processing
     * run finds that queue empty, so it also covers the email still being played after it left the
     * queue.
     */
    private AtomicBoolean isProcessingEmail = new AtomicBoolean(false);
    private MainApplication mContext = null;
    private NmessageHandler commandHandler;
    private Handler processHandler;

    /**
     * Both threads are started in initialize; this one runs NmessageHandler and the other runs
     * messageProcessingTask.
     */
    private final HandlerThread handlerThread = new HandlerThread("NarratorMessageProcessor (handler)");
    private final HandlerThread processThread = new HandlerThread("NarratorMessageProcessor (processor)");
    
    /**
     * Values for Message.what sent to commandHandler.
     */
    static final int PAUSE_REQUESTED = 1;
    static final int NEXT_REQUESTED = 2;
    static final int STOP_REQUESTED = 3;
    static final int START_REQUESTED = 4;
    static final int LIVEKEY_REQUEST = 5;

    
    /**
     * Runs on handlerThread and hands work on to processHandler, so add returns without waiting on
     * playback.
     */
    class NmessageHandler extends Handler {
        
        /**
         * Constructor
         * @param looper Thread associeted that handler belongs to
         */
        public NmessageHandler(Looper looper) {
            super(looper);
        }
        
        /**
         * Posts the message processing task when a start is requested
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int what = msg.what;
            
            switch (what) {
            case START_REQUESTED:
                Log.d("DC", CLASS_NAME + " - START_REQUESTED");
                // Each run handles a single message, so posting once per START_REQUESTED, which
                // add sends once per message, lets every queued message be processed.
                processHandler.post(messageProcessingTask);
                break;
            default:
                break;
           }
        }
    }
    
    /**
     * Initialize the queue and starts the thread for message processing 
     * @param context
     */
    public void initialize(final MainApplication context) {
        // Also keeps the two HandlerThreads from being started a second time, which Thread.start
        // rejects with an exception.
        if (mContext != null)
            throw new IllegalStateException("NarratorMessageProcessor is already initialized");

        mContext = context;
        
        EmailQueue  = new LinkedBlockingQueue<NarratorMessage>();
        SMSQueue = new LinkedBlockingQueue<NarratorMessage>();
        processThread.start();
        // getLooper blocks until the started thread has its Looper, so start has to come first.
        processHandler = new Handler(processThread.getLooper());
        
        handlerThread.start();
        commandHandler = new NmessageHandler(handlerThread.getLooper());
    }
    
    /**
     * Task to process the queued messages
     */
    Runnable messageProcessingTask = new Runnable()
    {
        /**
         * Process the message in the queue
         */
        @Override
        public void run()
        {
            // isStopped reads the on/off preference, so switching it off makes later runs return
            // without touching either queue.
            if (isStopped()) {
                Log.d("DC", CLASS_NAME + " - STOPPING");
                return;
            }
            
            // Simple flag test before doing sync primitive
            if (isProcessing.compareAndSet(false, true))
            {
                // Stays false when both queues are empty, in which case the run only does the
                // notify check below.
                boolean messageReady=false;

                //Make sure the messages are not released out of the processing queue
                if (isStopped() == false)
                {
            		// SMS wins over email: if an email is queued and then an SMS arrives before
            		// the next run, that run plays the SMS and the email waits for a later run.
            		synchronized(SMSQueue)
            		{
	                    //Always empty SMS queue before the EMAIL queue
	                    if (SMSQueue.isEmpty() == false)
	                    { 
	                    	//SMS Queue Message
	                        currentMessage.set(SMSQueue.poll()); 
		                    messageReady = true;
	                    }
            		}
            		
            		if (messageReady == false)
            		{
            			synchronized(EmailQueue)
	            		{
	            			if(EmailQueue.isEmpty() == false)
	            			{ //Email Queue Message
	            				currentMessage.set(EmailQueue.poll());
	                            messageReady = true;
	            			} 
	            		}
            		}
            		
            		if(messageReady)
            		{
            			Log.d("DC", CLASS_NAME + " - PROCESSING MESSAGE");
            			// Holding PROCESSING while playing makes processLiveKeyEvent ignore key
            			// events until the state is back to IDLE.
            			mContext.setState(MainApplication.AppState.PROCESSING);
            			// Both calls run in order on the processing thread, so the reply is sent
            			// only after playback has finished.
            			playMessage(currentMessage.get());
            			replyMessage(currentMessage.get());
            			mContext.setState(MainApplication.AppState.IDLE);
            		}
            	}
                
                // Checked after every run. Example: with two emails queued, the first run leaves
                // one behind and notifies no one; the second run empties the queue, clears
                // isProcessingEmail and wakes waiters.
                synchronized(EmailQueue)
                {
                	//Email the queue is empty, notify the ones waiting for the exit of the queue
                    if(EmailQueue.isEmpty())
                    {
                    	Log.d("DC", "Notify for Email Queue");
                        isProcessingEmail.set(false);
                        EmailQueue.notifyAll();
                    }
                }
                
                // Cleared last so a later post can start a new run.
                isProcessing.set(false);
            }
        }
    };
    

    /**
     * Insert a message into the Queue
     * @param m
     */
    public void add(NarratorMessage m)
    {
        // Without initialize the queues and commandHandler are still null.
        if (mContext == null)
            throw new IllegalStateException("NarratorMessageProcessor is not yet initialized!!");

        try
        {
        	//Check if it is an EMAIL Type message
        	if(NarratorMessage.EMAIL.equals(m.getType()))
        	{
        		//Synchronize the queue to add a message to this
        		synchronized(EmailQueue)
        		{
        			//If Email queue is empty, set the processing status to true -> Waiting for queue to empty
        			if(EmailQueue.isEmpty())        	            
        				isProcessingEmail.set(true);
        			
	        		Log.d("DC",CLASS_NAME + " - Adding an Email Message to the Queue"); 
	        		// LinkedBlockingQueue is created without a capacity bound here, so put does
	        		// not block in practice.
	        		EmailQueue.put(m);
        		}
        	}
        	else
        	{
        		//Synchronize the queue to add a message to this
        		synchronized(SMSQueue)
        		{
					Log.d("DC",CLASS_NAME + " - Adding an SMS Message to the Queue");
					SMSQueue.put(m);
        		}
        	}
        	
        	// Sent for either type; NmessageHandler turns it into one post of
        	// messageProcessingTask.
        	commandHandler.sendEmptyMessage(START_REQUESTED);
        }	
        catch (Exception e)
        {
            // Failures, including an InterruptedException from put, are only logged, and no
            // START_REQUESTED is sent.
            Log.e("DC",CLASS_NAME + " - Exception while adding message to the queue", e);
        }

    }

    /**
     * Stops the SMS and EMAIL Queue
     */
	public void stopProcessing() {
		//Clear Queues
		clearQueue();
		// Emptying the queues first means that once the current clip stops, the next run finds
		// nothing to play.
		AudioPlayer.getInstance().stop();
	}
    
	/**
	 * Clears the SMS and EMAIL Queue
	 */
    public void clearQueue() {
        clearEmailQueue();
        clearSMSQueue();
    }

    /**
     * Clear the Email Queue
     */
    public void clearEmailQueue() {
        synchronized(EmailQueue) {
            EmailQueue.clear();
            Log.d("DC", "Notify for Email Queue");
            // Wakes waiters even if a message taken earlier is still playing.
            EmailQueue.notifyAll();
        }
    }
    
    /**
     * Clear the SMS Queue
     */
    public void clearSMSQueue() {
          synchronized(SMSQueue) {
              SMSQueue.clear();
          }
      }
    
    /**
     * Wait for the Email Queue to finish
     */
    public void waitForEmailQueueToFinish() {
        synchronized(EmailQueue) {
            // Returns at once when the queue is empty and no email is pending; otherwise waits
            // once and returns after the next notifyAll or an interrupt.
            if(EmailQueue.isEmpty() == false || isProcessingEmail.get() == true) {
                try {
                    Log.d("DC", "Waiting for Email Queue to be emptied");
                    EmailQueue.wait();
                } catch (InterruptedException e) {
                    Log.e("DC", "Error while waiting for Email Queue!", e);
                }
            }
        }
    }
    
    /**
     * Plays the message in the param
     * @param message
     */
    private void playMessage(NarratorMessage message)
    {
    	if(message!= null)
    	{
	    	final boolean isEmail = message.getType().equals(NarratorMessage.EMAIL);
	    	// The same name is written by storeMP3Bytes and read by AudioPlayer, so each message
	    	// overwrites the previous one's audio.
	    	final String filename = "lastMessage";

	    	Log.d("DC",CLASS_NAME + " - Start Downloading Message");

	    	if(isEmail)
	    	{
	    		String prepareEmail = mContext.getString(R.string.prepareemail);
	  		  	mContext.updateUserInterfaceStatus(prepareEmail,true);   
	    	}
	    	
	    	// Playback is skipped when there were no bytes or the write failed.
	    	if(storeMP3Bytes(message,filename))
	        {
	    		try
	            {
	    			Log.d("DC",CLASS_NAME + " - Start Playing Message");
	    			
	    			if(isEmail)
	    			{
	    				String playEmail = mContext.getString(R.string.playemail);
		  	           	mContext.updateUserInterfaceStatus(playEmail,true);   
	    			}
	    			
		  	        AudioPlayer.getInstance().play(filename);
		  	        
		  	        // Blocks the processing thread until the clip ends, which keeps the next
		  	        // message from starting over this one.
		  	        AudioPlayer.getInstance().waitForPlayer();
		  	        
		  	        Log.d("DC",CLASS_NAME + " - Done Playing Message");
		  	        
		  	    } catch (Exception e) {
		  	        Log.e("DC", CLASS_NAME + " - Could not play: " + filename, e );
		  	    }
	    	}
    	}
    }
    
    /**
     * Stores the byte stream given by the message in a file
     * @param msg The Message to process 
     * @param filename The name of the file to store
     * @return True iff the stream was correctly saved to the filename given
     */
    private boolean storeMP3Bytes(NarratorMessage msg, String filename)
    {
    	byte[] myMp3;
    	boolean result = false;
    	
    	try 
        {
            // A null or empty result leaves result false, the same as an IOException.
            myMp3 = NarratorMediaClient.getMp3Bytes(mContext, msg);
            
            if (myMp3 != null && myMp3.length > 0)
            {
            	OutputStream fos = mContext.openFileOutput("lastMessage", Context.MODE_PRIVATE);
            	try {
            		fos.write(myMp3);
            	} finally {
            		// Closed in finally so the stream is released even if write throws.
            		fos.close();
            	}
        		result = true;
            } 
        } 
        catch (IOException e) 
        {
            Log.e("DC", CLASS_NAME + " - IOException", e);
        }
    	
    	// On failure playMessage skips playback and replyMessage gets null, so no reply is sent.
    	if (!result)
    		currentMessage.set(null);    	
    	
    	return result;
    }

	private boolean isStopped()
    {
    	final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false, so processing counts as stopped until on_off_pref has been set to
        // true.
        return !settings.getBoolean("on_off_pref", false);
    }
	
	public void processLiveKeyEvent(int keyCode)
	{
		
		// The message is queued only while the switch is on and the app is IDLE, never during
		// playback.
		if (!isStopped() && mContext.getState() == MainApplication.AppState.IDLE)
		{
			final Message message = Message.obtain();
	    	message.what = LIVEKEY_REQUEST;
	    	message.arg1 = keyCode;
	    	commandHandler.sendMessage(message);
		}
	}
    
    private void replyMessage(NarratorMessage nmsg)
    {
		SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		// The replied flag ensures a message gets one automatic reply at most.
		if( nmsg != null && nmsg.replied == false)
		{
			MailWrapper smtpMessage = nmsg.getSMTPMessage();
			// Two preference reads share the email_auto_reply_pref key with different defaults,
			// true here and false below. If the key was never set, this branch is entered but
			// nothing is sent.
			if (smtpMessage != null && (nmsg.getType().equalsIgnoreCase(NarratorMessage.EMAIL) && pubPrefs.getBoolean("email_auto_reply_pref", true)))
			{
				String primaryAccount = pubPrefs.getString("primary_email", null);
				boolean autoReplyPref = true;
				
				String sender = smtpMessage.get_to();
				String email = smtpMessage.get_from();
				
				// No reply goes out when the to-address contains the from-address, or when it
				// contains the configured primary_email, compared in lower case.
				if (sender.toLowerCase().contains(email))
		    		autoReplyPref = false;
		    	else if (primaryAccount != null && sender.toLowerCase().contains(primaryAccount.toLowerCase().trim()))
		    		autoReplyPref = false;
				
				try {
					if (autoReplyPref && pubPrefs.getBoolean("email_auto_reply_pref", false))
					{
						// The stored custom text is used when present, else the built-in
						// emailresponse string.
						String txt = pubPrefs.getString("email_custon_reply", null);
						if (txt == null)
							txt = mContext.getString(R.string.emailresponse);
						
						smtpMessage.set_body(txt);
						smtpMessage.send();
						nmsg.replied = true;
					}
					
				} catch (Exception e) {
					Log.e("DC", "Exception", e);
				}
				
			}
			else if((nmsg.getType().equalsIgnoreCase(NarratorMessage.TXT_RD) || nmsg.getType().equalsIgnoreCase(NarratorMessage.TXT_DG)) &&  pubPrefs.getBoolean("sms_auto_reply_pref", false))
			{
				SmsManager sm = SmsManager.getDefault();
				pubPrefs.getString("sms_custon_reply", null);
				
				String msg = pubPrefs.getString("sms_custon_reply", null);
				if (msg == null)
					msg = mContext.getString(R.string.smsresponse);
				
				// Sent to getReplyTo with no sent or delivery intents, so the outcome of the send
				// is not reported.
				sm.sendTextMessage(nmsg.getReplyTo(), null, msg, null, null);
				nmsg.replied = true;
			}	
		}	
	}
}
