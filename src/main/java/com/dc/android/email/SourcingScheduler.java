/*
 * Runs a loop once per second on its own HandlerThread that counts down to the next email check
 * and shows the remaining time in the UI. When the count reaches zero, it fetches email through
 * EmailRetriever and waits for the narrator queue to empty. The counter is static and shared, so
 * checkNow forces an immediate check by setting it to zero. startSourcing creates the worker and
 * its handler. stopSourcing sets the retriever's stop flag, clears the queue and waits briefly;
 * the loop then stops rescheduling itself and posts its thread to onFinishNotifier, which quits
 * it. The preferences on_off_pref, num_accounts and read_email_pref decide whether a check may
 * happen at all.
 */
package com.dc.android.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dc.android.MainApplication;
import com.dc.android.R;
import com.dc.android.connection.HttpRequestHelper;
import com.dc.android.media.AudioPlayer;
import com.dc.android.media.NarratorMessageProcessor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SourcingScheduler {
    MainApplication mContext;

    NarratorMessageProcessor messageProcessor;

    /**
     * Seconds left until the next check; 0 means the next tick checks if checkNow's conditions
     * hold.
     */
    final static AtomicInteger counter = new AtomicInteger(0);
    
    /**
     * When true, the next check plays spoken prompts; it is cleared after each check.
     */
    public final AtomicBoolean audioNotificationRequested = new AtomicBoolean(false);
    
    private Runnable serviceThread = null;

    /**
     * Handler on the worker's looper; start and stop treat non-null as "running".
     */
    Handler emailScheduler = null;

    HandlerThread worker;

    /**
     * Bound to the looper of the thread that builds the scheduler. A message sent to it quits the
     * worker thread that sent it, unless a new start has already replaced that worker.
     */
    final Handler onFinishNotifier = new Handler() {
        // Overriding dispatchMessage bypasses handleMessage, so every message sent to this handler
        // lands here, whatever its what field.
        @Override
        public void dispatchMessage(Message msg) {
            Log.d("DC", "Stopping email worker");
            if(worker != null && worker == msg.obj) {
                worker.quit();
                worker = null;
            }
        }
    };
    EmailRetriever retriever;
    
    public SourcingScheduler(MainApplication context) {
        this.mContext = context;
        messageProcessor = NarratorMessageProcessor.INSTANCE;
        retriever = new EmailRetriever(context, messageProcessor);
        serviceThread = new ServiceThread(mContext);
    }

    /**
     * Force this scheduler to check emails now. After this the value should
     * return to the normal preference from the counter field
     */
    public void checkNow() {
        // Zeroing the counter makes the next loop tick check; without a usable account, a prompt
        // plays only if audio was requested.
        if(canCheckEmail()) {
            counter.set(0);
        }
        else if(audioNotificationRequested.get()) {
            AudioPlayer.getInstance().playPrompt(R.raw.no_email_account);
        }
    }

    /**
     * Whether this scheduler will perform a check on the next iteration. A true
     * return value does not guarantee an email check will be performed.
     */
    public boolean isChecking() {
        return canCheckEmail() && counter.get() == 0;
    }
    
    public boolean isUpdating(){
    	SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	// Reports true only when a check is due and the new_source_session preference is set.
    	return counter.get() == 0 && pubPrefs.getBoolean("new_source_session", false);
    }
    /**
     * Service for checking email content
     */
    private class ServiceThread implements Runnable {
        /**
         * Check interval in seconds: email_freq is in minutes, so "5" gives 300.
         */
        int maxCount = 0;
        Context myContext = null;
        SharedPreferences pubPrefs = null;

        String timeToRefresh = null;
        String obtainEmail = null;
        String updateEmail = null;

        ServiceThread(Context context) {
            myContext = context;
            pubPrefs = PreferenceManager.getDefaultSharedPreferences(myContext);
            timeToRefresh = myContext.getText(R.string.timetorefresh).toString();
            obtainEmail = myContext.getString(R.string.obtainemail);
            updateEmail = myContext.getString(R.string.updateemail);
        }

        @Override
        public void run() {
            // A non-numeric email_freq makes parseInt throw out of run before postDelayed, which
            // ends the loop.
            maxCount = Integer.parseInt(pubPrefs.getString("email_freq", "5")) * 60;
            
            // Clamps so that a shorter interval takes effect at once, e.g. counter 250 with
            // email_freq changed to 2 becomes 120.
            if(maxCount < counter.get()) {
                counter.set(maxCount);
            }
            
            boolean isOn = pubPrefs.getBoolean("on_off_pref", false);
            boolean accounts = pubPrefs.getInt("num_accounts", 0) > 0;

            if(counter.get() == 0 && canCheckEmail()) {
                AudioPlayer player = AudioPlayer.getInstance();
                
                if(pubPrefs.getBoolean("new_source_session", false)){
                	mContext.updateUserInterfaceStatus(updateEmail, true);
                }
                else{
	                mContext.updateUserInterfaceStatus(obtainEmail, true);
	                // Stops and waits for the player before the prompt, and only when nothing is
	                // playing already.
	                if(audioNotificationRequested.get() && player.getState() != AudioPlayer.AudioPlayerState.PLAYING) {            
	                    player.stop();
	                    player.waitForPlayer();
	    
	                    player.playPrompt(R.raw.checking_email);
	                    player.waitForPlayPrompt();
	                }
                }
                /*
                 * Actually check email
                 */
                Log.d("DC", "Number of accounts : "
                        + pubPrefs.getInt("num_accounts", 0));
                // When offline, it shows a toast and optional prompts but does not retrieve; the
                // counter is still reset below, so the next try comes a full interval later.
                if(HttpRequestHelper.isDeviceOnline(myContext)) {
                    try {
                        int nMessages = retriever.sourceEmails();
                        retriever.cleanDB(myContext);
                        if(nMessages > 0) {
                            // Blocks the worker thread until narration ends, so the countdown
                            // pauses meanwhile.
                            messageProcessor.waitForEmailQueueToFinish();
                        }
                    }
                    catch(Exception e) {
                        // Failures are only logged; the counter is still reset to maxCount.
                        Log.e("DC", "Error in SourcingService " + e.getMessage());
                    }
                }
                else{
                	HttpRequestHelper.errorToast(mContext, R.string.util_network_error_title);
                	
                	if(audioNotificationRequested.get()){
                		player.playPrompt(R.raw.internet_unstable);
                		player.waitForPlayPrompt();
                		player.playPrompt("lastDate");
                		player.waitForPlayPrompt();
                	}
                }

                counter.set(maxCount);
                audioNotificationRequested.set(false);
            }
            else {
                // Decrement and clamp at zero, e.g. 0 becomes -1 and then 0 again, so the counter
                // stays at 0 and a check runs as soon as canCheckEmail turns true.
                if(counter.decrementAndGet() < 0) {
                    counter.set(0);
                } 
                	int next = counter.get();

                    String send = "";

                    if(isOn && pubPrefs.getBoolean("read_email_pref", true)
                            && accounts) {
                        // timeToRefresh is a format string that receives the seconds left.
                        send = String.format(timeToRefresh, next);
                        mContext.updateUserInterfaceStatus(send, isOn);
                    }
                    else if(isOn) {
                        // When sourcing is on but there are no accounts or reading is off, the
                        // status text is cleared.
                        mContext.updateUserInterfaceStatus(send, isOn);
                    }
                    
            }

            // Reschedules one second after this tick ends, so the tick's own running time is added
            // to each step.
            if(!retriever.stopRequested.get()) {
                emailScheduler.postDelayed(this, 1000);
            }
            else{
                // run executes on the worker, so msg.obj is the worker thread that
                // onFinishNotifier compares; zeroing the counter makes a restart check right away.
                onFinishNotifier.obtainMessage(0, Thread.currentThread()).sendToTarget();
                counter.set(0);
            }
        }
    };
    
    boolean canCheckEmail() {
        boolean result = true;
        SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        boolean isOn = pubPrefs.getBoolean("on_off_pref", false);
        boolean accounts = pubPrefs.getInt("num_accounts", 0) > 0;
        boolean readEmail = pubPrefs.getBoolean("read_email_pref", true);
        
        result = isOn && accounts && readEmail;
        return result;
    }

    
    /**
     * Does nothing while already running; a worker that the notifier has not yet quit is quit here
     * before the new one starts.
     */
    public synchronized void startSourcing() {
        if(emailScheduler == null) {
            retriever.stopRequested.set(false);

            if(worker != null){
                worker.quit();
            }
            worker = new HandlerThread("Email Worker");
            worker.start();
            emailScheduler = new Handler(worker.getLooper());
            // The first tick runs one second after start.
            emailScheduler.postDelayed(serviceThread, 1000);
        }
    }
    
    public synchronized void stopSourcing() {
        if(emailScheduler != null) {
            // The loop sees this flag at the end of its current tick; the worker ends only after
            // onFinishNotifier quits it, and join waits for that at most 3000 ms.
            retriever.stopRequested.set(true);
            messageProcessor.clearEmailQueue();
            try {
                if(worker != null && worker.isAlive()) {
                    worker.join(3000);
                }
            }
            catch(InterruptedException e) {
                // it's ok, we tried
            }
            // Clearing the handler lets startSourcing run again even if the old worker is still
            // alive.
            emailScheduler = null;
        }
        Log.i("DC", "Timer stopped...");
    }

}
