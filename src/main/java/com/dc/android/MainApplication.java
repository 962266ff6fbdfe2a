package com.dc.android;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.dc.android.media.AudioPlayer;

public class MainApplication extends Application {

	public static final String TAG = "DC";
	
	public static final String EXTRA_STATE_ON_MSG = "STATUS_ON_MSG";
	public static final String EXTRA_STATE_OFF_MSG = "STATUS_OFF_MSG";
	public static final String EXTRA_WARNING_MULTIPLE_DEVICE = "WARNING_MULTIPLE_DEVICE";
	public static final String EXTRA_WARNING_EXPIRED = "WARNING_EXPIRED";

	/**
	 * These stay null until onCreate. With package "com.dc.android", ACTION_STATUS_MESSAGE becomes
	 * "com.dc.android.ACTION_UI_MESSAGE" and ACTION_UPDATE_UI becomes
	 * "com.dc.android.ACTION_UPDATE_BUTTON".
	 */
	public static String PACKAGE_NAME = null;
	public static String ACTION_STATUS_MESSAGE = null;
	public static String ACTION_WARNING_MESSAGE = null;
	public static String ACTION_UPDATE_UI = null;
	public static String ACTION_EXIT = null;
		
	// Volume used by the application; -1 until set
	private static int applicationVolume = -1; 

	 
	public enum AppUIStatus {
		VISIBLE, INVISIBLE
		// Status for Application UI window
	}

 	
	public enum AppButtonStatus {
		ACTIVE, INACTIVE, INVISIBLE, ACTIVATING, DEACTIVATING
	}

	public static enum AppState {
		IDLE, PROCESSING
	}

	
	// Status for Application Processors
	private AppState APP_STATE = AppState.IDLE;
		private AppButtonStatus ON_OFF_STATUS = AppButtonStatus.INACTIVE;
	private AppUIStatus uiStatus = AppUIStatus.INVISIBLE;
	private AppButtonStatus statusTextStatus = AppButtonStatus.INVISIBLE;

	final private Object uiLock = new Object();
	
	private String last_on_status_message = "";
	private String last_off_status_message = "";
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		PACKAGE_NAME = getPackageName();
		ACTION_STATUS_MESSAGE = PACKAGE_NAME + ".ACTION_UI_MESSAGE";
		ACTION_UPDATE_UI = PACKAGE_NAME + ".ACTION_UPDATE_BUTTON";
		ACTION_WARNING_MESSAGE = PACKAGE_NAME + ".ACTION_WARNING_MESSAGE";
		ACTION_EXIT = PACKAGE_NAME + ".ACTION_EXIT";
		
		// Created once per process, before any activity starts.
		AudioPlayer.newInstance(this);	
		
		// Send the UI strings to the app UI 
		Intent appStatusIntent = new Intent(ACTION_STATUS_MESSAGE);
		last_on_status_message = "";
		last_off_status_message = "";
		appStatusIntent.putExtra(EXTRA_STATE_ON_MSG, last_on_status_message);
		appStatusIntent.putExtra(EXTRA_STATE_OFF_MSG, last_off_status_message);
		// Sticky, so a receiver registered later, such as MainActivity in onResume, receives the
		// latest messages at once. Both start empty.
		sendStickyBroadcast(appStatusIntent);
	}

	/**
	 * Set application state
	 * 
	 * @param state
	 *            desired state
	 */
	public void setState(AppState state) {
		synchronized (APP_STATE) {
			if (APP_STATE != state) {
				APP_STATE = state;
				if (APP_STATE == AppState.IDLE) {
					Log.i(TAG, "SETTING IDLE");
				} else if (APP_STATE == AppState.PROCESSING) {
					Log.i(TAG, "SETTING PROCESSING");
				} 
			}
		}
	}

	/**
	 * Get state object
	 * 
	 * @return state object
	 */
	public AppState getState() {
		synchronized (APP_STATE) {
			return APP_STATE;
		}
	}
	
	 

	/**
	 * Update the application Button state on the UI
	 * 
	 * @param status
	 *            The state to hold the button.
	 */
	public void updateOnOffButton(AppButtonStatus status) {
		// The broadcast is sent only on a real change, and after the lock is released.
		boolean notifyUI = false;

		// Updating the Application State
		synchronized (uiLock) {
			if (ON_OFF_STATUS != status) {
				ON_OFF_STATUS = status;
				notifyUI = true;
			}
		}

		// Notifying the UI for New Changes
		if (notifyUI) {
			notifyButtonUpdate();
		}
	}

	/**
	 * Obtain the status of the On/Off button
	 * @return the On/Off button status
	 */
	public AppButtonStatus getOnOffButtonStatus() {
		synchronized (uiLock) {
			return ON_OFF_STATUS;
		}
	}
	
	/**
	 * Update the status text status for the Application
	 * @param status
	 */
	public void updateStatusTextStatus(AppButtonStatus status) {
		boolean notifyUI = false;

		// Updating the Application State
		synchronized (uiLock) {
			if (statusTextStatus != status) {
				statusTextStatus = status;
				notifyUI = true;
			}
		}

		// Notifying the UI for New Changes
		if (notifyUI) {
			notifyButtonUpdate();
		}
	}
	

	/**
	 * Obtain the status of the StatusText button in the UI
	 * @return the status text status
	 */
	public AppButtonStatus getStatusTextStatus() {
		synchronized (uiLock) {
			return statusTextStatus;
		}
	}
	

	/**
	 * Not sticky: only a receiver registered at send time gets it, which is why MainActivity calls
	 * updateLayout itself on resume.
	 */
	private synchronized void notifyButtonUpdate() {
		Intent buttonUpdate = new Intent(ACTION_UPDATE_UI);
		Log.d(TAG, "Notify UI update -------------->>");
		Log.d(TAG, "ON_OFF BUTTON :\t" + getOnOffButtonStatus().toString());

		sendBroadcast(buttonUpdate);
	}


	/**
	 * Set text (status messages) for the Application UI
	 * 
	 * @param msg
	 *            New text for the application UI
	 * @param isOnUpdate
	 *            If the update is triggered by On/off state
	 */
	public void updateUserInterfaceStatus(String msg, boolean isOnUpdate) {
		// Identical messages are dropped. On and off messages are kept apart, but every broadcast
		// carries both, so the receiver picks the one that matches the button state.
		boolean notifyUI = false;

		// Updating the Application State
		synchronized (uiLock) {

			// Update the UI status message only if it's not the duplicate
			if (isOnUpdate) {
				if (!last_on_status_message.equals(msg)) {
					last_on_status_message = msg;
					notifyUI = true;
				}
			} else {
				if (!last_off_status_message.equals(msg)) {
					last_off_status_message = msg;
					notifyUI = true;
				}
			}

			// Notifying the UI for New Changes
			if (notifyUI) {
				// Send the UI strings to the app UI 
				Intent appStatusIntent = new Intent(ACTION_STATUS_MESSAGE);
				appStatusIntent.putExtra(EXTRA_STATE_ON_MSG, last_on_status_message);
				appStatusIntent.putExtra(EXTRA_STATE_OFF_MSG, last_off_status_message);
				sendStickyBroadcast(appStatusIntent);
		}
		}
	}


	/**
	 * Set the current UI state
	 * @param state
	 */
	public synchronized void setAppUIState(AppUIStatus state) {
		// Guarded by this object's monitor, which is separate from uiLock.
		uiStatus = state;
	}

	/**
	 * Obtain the current UI state
	 * @return uiStatus
	 */
	public synchronized AppUIStatus getAppUIState() {
		return uiStatus;
	}

	/**
	 * Static, so shared by every user in the process; -1 until first set.
	 */
	public synchronized void setApplicationVolume(int volume) {
		applicationVolume = volume;
	}

	public synchronized int getApplicationVolume() {
		return applicationVolume;
	}


}
