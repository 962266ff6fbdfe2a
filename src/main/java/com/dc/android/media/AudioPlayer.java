package com.dc.android.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dc.android.MainApplication;
import com.dc.android.R;
import com.dc.android.activation.bluetooth.BluetoothConnector;
import com.dc.android.activation.bluetooth.BluetoothReciever;
import com.dc.android.util.AudioFocusManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Singleton that plays one main track and short prompts on two separate MediaPlayers. Public calls
 * only queue messages, so loading, pausing, rewinding and stopping the main track all run in order
 * on one worker thread.
 */
public class AudioPlayer {
	
	public static final int SYSTEM_VOLUME = 0;
	public static final int APPLICATION_VOLUME = 1;
	

	/**
	 * Set only by newInstance(); getInstance() throws until then.
	 */
	private static AudioPlayer singleton = null;
	
	
	MainApplication mContext = null;
	
	// MediaPlayer reference object
	private MediaPlayer mediaPlayer = null;
	/**
	 * One prompt player is reused for every prompt. Its monitor is also what start() and
	 * waitForPlayPrompt() wait on, and PromptCompletionListener notifies it.
	 */
	private MediaPlayer promptPlayer = new MediaPlayer();
	
	// AudioHandler variables
	static final int STOP_PLAY = 0; 
	static final int START_PLAY_RESOURCE = 1;
	static final int START_PLAY_FILE = 2;
	static final int REWIND_PLAY = 3;
	static final int PAUSE_PLAY = 4;
	static final int PLAY_NOTIFICATION = 5;
	/**
	 * Started in the constructor; its looper backs audioEventHandler, so every handler command
	 * runs on this thread.
	 */
	private HandlerThread audioWorkerThread = new HandlerThread("AudioPlayer Thread");
	private Handler audioEventHandler;
	
	
	// Internal State Variables
	private AudioPlayerState currentState = AudioPlayerState.STOPPED;
	
	MediaPlayer.OnCompletionListener completionListener;
	
	// Synchronization methods
	private final Object mutex = new Object();
	
	
	/**
	 * Private constructor 
	 */
	private AudioPlayer(MainApplication context) {
		if (singleton != null)
			throw new IllegalStateException("Class already instanciated, call releaseInstance() before creating a new instance");
		
		mContext = context;
	    this.audioWorkerThread.start();
        this.audioEventHandler = new AudioHandler(this.audioWorkerThread.getLooper());
        this.completionListener = new CompletionListener();
        this.promptPlayer.setOnCompletionListener(new PromptCompletionListener());
	}
	
	
	/**
	 * Get current instance of AudioPlayer class
	 * @return instance of AudioPlayer class!
	 */
	public static AudioPlayer getInstance() {
		// Throws instead of creating an instance, because construction needs the application
		// context.
		if (singleton == null)
			throw new IllegalStateException("Class not yet instanciated, call newInstance()");
			
		return singleton;
	}
	
	
	/**
	 * Get AudioPlayer Current State
	 */
	public synchronized AudioPlayerState getState() {
		return this.currentState;
	}
	
	
	/**
	 * Instantiate AudioPlayer class
	 * @return instance of AudioPlayer class
	 */
	public static AudioPlayer newInstance(MainApplication context) {
		
		if (context == null)
			throw new NullPointerException();
		
		// A second call without releaseInstance() in between throws in the constructor.
		singleton = new AudioPlayer(context);
		return singleton;
	}
	
	
	/**
	 * Releases the resources held by the current instance
	 */
	public static void releaseInstance() {
		// Synchronize on singleton instance
		synchronized (singleton) {
		
			// start cleaning up class resources    
			singleton.audioEventHandler.removeMessages(START_PLAY_FILE);
			singleton.audioEventHandler.removeMessages(START_PLAY_RESOURCE);
			singleton.audioEventHandler.removeMessages(STOP_PLAY);
			// quit() stops the looper, and messages still queued are not processed.
			singleton.audioWorkerThread.quit();
			
			singleton.completionListener = null;
			if (singleton.mediaPlayer != null)
				singleton.mediaPlayer.release();
			singleton.promptPlayer.release();
			singleton.mediaPlayer = null;
			singleton.mContext = null;			
		}
		singleton = null;
	}
	
	
	/**
	 * Plays audio content
	 * @param id resource ID
	 */
	public synchronized void play(int id) {
		
		// Only PLAYING blocks a new start. A call while PREPARING, PAUSED or STOPPED queues
		// another START message.
		if (this.currentState != AudioPlayer.AudioPlayerState.PLAYING) {
			//We are not playing, start 
			this.currentState = AudioPlayer.AudioPlayerState.PREPARING;
		    Log.i("DC", "Current Thread for playing media (Starting Audio) - " + Thread.currentThread().getName());

		    
		    // Following 2 lines ensure audio messages are sent serially
			Message msg = Message.obtain();
			msg.what = START_PLAY_RESOURCE;
			// The resource ID travels in arg1; START_PLAY_FILE carries the file name in obj
			// instead.
			msg.arg1 = id;
			this.audioEventHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Plays audio content
	 * @param filename - path to file to play
	 */
	public synchronized void play(String filename) {
	    
	    Log.i("DC", "Current Thread for playing media (Starting Audio) - " + Thread.currentThread().getName());
		
		if (this.currentState != AudioPlayer.AudioPlayerState.PLAYING) {
			//We are not playing, start
			this.currentState = AudioPlayer.AudioPlayerState.PREPARING;
			
		    // Following 2 lines ensure audio messages are sent serially
			Message msg = Message.obtain();
			msg.what = START_PLAY_FILE;
			msg.obj = filename;
			this.audioEventHandler.sendMessage(msg);
		}
	}
	
	
	boolean startPlayer(int id) {
	    Log.i("DC", "Current Thread for playing media (Loading Media) - " + Thread.currentThread().getName());
		
	    AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(id);
		
		// A raw resource lives inside the package file, so its start offset and length must be
		// passed along with the descriptor. The player keeps its own copy of the descriptor.
		boolean result = startPlayer(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		try {
			fd.close();
		} catch (IOException e) {
			Log.e("DC", "Failed to close resource - AudioPlayer", e);
		}
		return result;
	}
	
	
	boolean startPlayer(String filename) {
		boolean result = false;
		FileInputStream fis = null;
				
		try {
			fis = mContext.openFileInput(filename);
			
			// Reads from offset 0 and uses available() as the length to play.
			result = startPlayer(fis.getFD(), 0, fis.available());
		} catch (FileNotFoundException e1) {
			// Wakes waitForPlayer() callers; currentState is left unchanged on this path.
			Log.e("DC", "Failed to open inputstream - AudioPlayer(FileNotFoundException)", e1);
			synchronized (this.mutex) {
				this.mutex.notifyAll();
			}
			
		} catch (IOException e1) {
			Log.e("DC", "Failed to open inputstream - AudioPlayer(IOException)", e1);
			synchronized (this.mutex) {
				this.mutex.notifyAll();
			}
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException e1) {
				Log.e("DC", "Failed to close inputstream - AudioPlayer(IOException)", e1);
			}
		}
		
		return result;
	}

	
	
	/**
	 * Runs on the worker thread and prepares synchronously. It returns true only when the player
	 * was started.
	 */
	private boolean startPlayer(FileDescriptor fd, long offset, long length) {
		boolean result = false;
		
		try {
			
			// set AudioFocus to request other apps kill their audio
			AudioFocusManager.beforeAudioPlay();
			
			//set Audio Properties for Media Player; a player that a pause or an earlier start left
			// is let go first
			if (this.mediaPlayer != null)
				this.mediaPlayer.release();
	    	this.mediaPlayer = new MediaPlayer();
	    	
	    	// The stream type has to be set before setDataSource() and prepare(); MediaPlayer does
	    	// not apply it once prepared.
	    	int streamType = prepareAudio();
	
	    	if (streamType != -1) {
	    		this.mediaPlayer.setAudioStreamType(streamType);
		    	this.mediaPlayer.setDataSource(fd, offset, length);
		    	this.mediaPlayer.prepare();
		    	this.mediaPlayer.setOnCompletionListener(this.completionListener);
		    	// Set before start(), because start() can block while a prompt finishes;
		    	// getState() already reports PLAYING during that wait.
		    	this.currentState = AudioPlayer.AudioPlayerState.PLAYING;
		    	start();
		    	result = true; 
	    	}
	    	
	    	// pause right away if a call is in progress
	    	TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    		// pausePlay() acts only in PLAYING, so this pause takes effect after start() has run.
    		if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
	    		this.pausePlay();
	    	}
    	} catch (IllegalArgumentException e) {
			Log.e("DC", "Failed to open inputstream - AudioPlayer(IllegalArgumentException)", e);
			synchronized (this.mutex) {
				this.currentState = AudioPlayerState.STOPPED;
				this.mutex.notifyAll();
			}

		} catch (IllegalStateException e) {
			Log.e("DC", "Failed to open inputstream - AudioPlayer(IllegalStateException)", e);
			synchronized (this.mutex) {
				this.currentState = AudioPlayerState.STOPPED;
				this.mutex.notifyAll();
			}
			
		} catch (IOException e) {
			Log.e("DC", "Failed to open inputstream - AudioPlayer(IOException)", e);
			synchronized (this.mutex) {
				this.currentState = AudioPlayerState.STOPPED;
				this.mutex.notifyAll();
			}
		} 
		
		return result;
	}
	

	/**
	 * Audio play complete 
	 */
	private class CompletionListener implements MediaPlayer.OnCompletionListener {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("DC", "Audio play complete");
			
			// stop through the handler so that all threads share the same messaging system; the
			// stop gives audio focus back
			Message msg = Message.obtain();
			msg.what = STOP_PLAY;
			audioEventHandler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Prompt audio play complete 
	 */
	private class PromptCompletionListener implements MediaPlayer.OnCompletionListener {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("DC", "Prompt Audio play complete");
			
			// Reset and notifyAll happen under the same monitor that start() and
			// waitForPlayPrompt() wait on.
			synchronized (promptPlayer) {
				//clear AudioFocus
				AudioFocusManager.afterAudioPlay();
				
				
				// reset() returns the player to idle so the next playPrompt() can call
				// setDataSource() again.
				promptPlayer.reset();
				promptPlayer.notifyAll();
			}
		}
	}


	private class AudioHandler extends Handler {
        public AudioHandler(Looper looper) {
            super(looper);
        }
        
        
        @Override
        public void dispatchMessage(Message msg) {
        	// Every message is switched on after the super call, including posted Runnables. Their
        	// what is 0, which is STOP_PLAY.
        	super.dispatchMessage(msg);
        	
        	int command = msg.what;
            switch (command) {
                case STOP_PLAY:
                    Log.d("DC", "AudioHandler Stop");
        			stopPlay();
        			break;
                case START_PLAY_RESOURCE:
                    Log.d("DC", "AudioHandler Start");
                    startPlayer(msg.arg1);
                    Log.d("DC", "AudioHandler Thread Name - " + Thread.currentThread().getName());
                    break;
                case START_PLAY_FILE:
                    Log.d("DC", "AudioHandler Start");
                    startPlayer((String) msg.obj);
                    Log.d("DC", "AudioHandler Thread Name - " + Thread.currentThread().getName());
                    break;
                case REWIND_PLAY:
                    Log.d("DC", "AudioHandler Restart");
                    rewindPlayer();
                    break;
                case PAUSE_PLAY:
                    Log.d("DC", "AudioHandler Pause");
                    pausePlay();
                    break;
                case PLAY_NOTIFICATION:
                	prepareAudio();
        			promptPlayer.start();
        			break;
                default:
                    break;
            }
        }
    }

	
	 public enum AudioPlayerState {PREPARING, PLAYING, STOPPED, PAUSED};	
	
	 
	 /**
	  * The prompt starts on the caller's thread before PAUSE_PLAY is queued, so it can overlap the
	  * main track until the worker pauses it.
	  */
	 public synchronized void pause() {
		 Log.i("DC", "Current Thread for playing media (Pausing Audio) - " + Thread.currentThread().getName());
		 
		 switch (currentState) {
		 	case PREPARING:
		 		Log.i("DC", "AudioPlayer.pause  state PREPARING");
		 		break;
		 	case PLAYING:
		 		Log.i("DC", "AudioPlayer.pause  state PLAYING");
		 		playPrompt(R.raw.pausing);
		 		break;
		 	case STOPPED:
		 		Log.i("DC", "AudioPlayer.pause  state STOPPED");
		 		break;
		 	case PAUSED:
		 		Log.i("DC", "AudioPlayer.pause  state PAUSED");
		 		playPrompt(R.raw.resuming);
		 		break;
		 	default:
		 		Log.i("DC", "AudioPlayer.pause  Unknown state!");
		 		break;
		 }
		 
		 //signal thread to pause
		 this.audioEventHandler.sendEmptyMessage(PAUSE_PLAY);
	 }
	 
	 
	/**
	 * Runs on the worker thread. The prompt is started before start(), and start() waits for it to
	 * finish, so the two never sound together.
	 */
	private void rewindPlayer() {
		//only restart if audio is playing or is paused, and mediaplayer not null!
		if (mediaPlayer != null) {
			if ((currentState == AudioPlayerState.PAUSED) || (currentState == AudioPlayerState.PLAYING)) {
				prepareAudio();
				Log.i("DC", "AudioPlayer.rewindPlayer  restarting Audio.  thread: " + Thread.currentThread().getName());
				// pause player
				if (mediaPlayer.isPlaying())
					mediaPlayer.pause();
				
				//rewind to beginning
				mediaPlayer.seekTo(0);
				playPrompt(R.raw.rewinding);

				start();
			}
		}
	}

	
	/*
	 * 	Public method to call from application code
	 */
	 public synchronized void rewind() {
		 Log.i("DC", "AudioPlayer.rewind  restarting audio  thread: " + Thread.currentThread().getName());
		 
		 //only restart if audio is playing or is paused
		 if ((currentState == AudioPlayerState.PAUSED) || (currentState == AudioPlayerState.PLAYING)) {
			 this.audioEventHandler.sendEmptyMessage(REWIND_PLAY);
			 //make sure we are in play state
			 currentState = AudioPlayerState.PLAYING;	 
		 } else {
			 //play no rewind notification
			 playPrompt(R.raw.no_rewind);
		 }
	 }
	
	 
	 /*
	  * Minimalist method for internal use
	  */
	private void pausePlay() {
		
		// PLAYING moves to PAUSED; PAUSED plays again, unless a call is in progress.
		if (this.mediaPlayer != null) {
			if (this.currentState == AudioPlayerState.PLAYING) {
				Log.i("DC", "AudioPlayer.pausePlay  pausing MediaPlayer");
				this.mediaPlayer.pause();
				this.currentState = AudioPlayerState.PAUSED;
			} else if (this.currentState == AudioPlayerState.PAUSED) {
				Log.i("DC", "AudioPlayer.pausePlay  state PAUSED!");
				TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
					this.currentState = AudioPlayerState.PLAYING;
					start();
				}
			}
		} else {
             Log.i("DC", "AudioPlayer.pausePlay  MediaPlayer NULL");
		}
	}

	
	/**
	 * Stops play if currently playing
	 */
	public synchronized void stop() {
		Log.i("DC", "Current Thread for playing media (Starting Audio) - " + Thread.currentThread().getName());
			if (this.currentState != AudioPlayerState.STOPPED) {
			
			// stop through the handler so that all threads share the same messaging system
			this.audioEventHandler.sendEmptyMessage(STOP_PLAY);
		}
	}
	
	
	/**
	 * Minimalist method for internal use
	 */
	private void stopPlay() {
		// Holding mutex makes the state change and notifyAll atomic for waitForPlayer(). The null
		// and state checks make a repeated STOP_PLAY do nothing, for example stop() arriving after
		// completion.
		synchronized(this.mutex) {
			if (mediaPlayer != null) {
				if (this.currentState != AudioPlayerState.STOPPED) {
					Log.d("DC", "Releasing Media Player");
					this.mediaPlayer.stop();
					this.mediaPlayer.release();
					this.mutex.notifyAll();
					this.mediaPlayer = null;
					this.currentState = AudioPlayerState.STOPPED;
					// clear AudioFocus, whether the message finished or was stopped
					AudioFocusManager.afterAudioPlay();
				}
			}
		    Log.i("TAG", "Current Thread for playing media (Stopped Audio) - " + Thread.currentThread().getName());
		}
	}
	
	
	/**
	 * Waits once, with no loop, and returns at once when STOPPED. Any notifyAll on mutex wakes it,
	 * including the failure paths in startPlayer(). It must not be called on the worker thread,
	 * since that thread sends the notify.
	 */
	public void waitForPlayer() {
		
		// Wait for Media Player to exit
		synchronized(this.mutex) {
			if (this.currentState != AudioPlayerState.STOPPED) {
				Log.d("DC", "Waiting for Media Player");
				try {
					this.mutex.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
	/**
	 * Waits until the prompt audio has finished playing
	 */
	public void waitForPlayPrompt() {
		
		//wait for Audio Notification Player to exit
		synchronized(this.promptPlayer) {
			// Waits only while a prompt is playing; PromptCompletionListener wakes it.
			if (this.promptPlayer.isPlaying()) {
				Log.d("DC", "Waiting for Prompt Audio");
				try {
					this.promptPlayer.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/** 
	 * Plays a prompt audio notification from a raw resource.
	 * 
	 * @param id
	 */
	public void playPrompt(int id) {
		playPrompt(null, id);
	}

	
	
	/** 
	 * Plays a prompt audio from a file in the application's private storage.
	 * 
	 * @param filename
	 */
	public void playPrompt(String filename) {
		playPrompt(filename, 0);
	}
	
	
	/**
	 * A null filename selects the resource ID; otherwise the ID is ignored. The prompt player is
	 * stopped and reset first, because setDataSource() needs it idle.
	 */
	private void playPrompt(String filename, int id) {
		
		synchronized (this.promptPlayer) {
			try {
				//stop player if already playing; reset also clears a prompt that failed
				if (this.promptPlayer.isPlaying()) {
					this.promptPlayer.stop();
				}
				this.promptPlayer.reset();
				
				// create filestream or kick off resource loader with resource ID
				if (filename == null) {
					AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(id);
					this.promptPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
					this.promptPlayer.prepare();
					this.promptPlayer.start();
					fd.close();
				} else {
					File file = mContext.getFileStreamPath(filename);
					// A missing file plays nothing and throws nothing.
					if (file.exists()) {
						FileInputStream fis = mContext.openFileInput(filename);
						this.promptPlayer.setDataSource(fis.getFD(), 0, fis.available());
						this.promptPlayer.prepare();
						this.promptPlayer.start();
						fis.close();
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e("DC", "Error while preparing for prompt Player, IllegalArgumentException", e);
				
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e("DC", "Error while preparing for prompt Player, IllegalStateException", e);
				
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("DC", "Error while preparing for prompt Player, IOException", e);
			}
		}
	}
	
	/**
	 * Changes the global audio mode and routing. It returns STREAM_VOICE_CALL for speakerphone or
	 * an active SCO link, and STREAM_MUSIC otherwise.
	 */
	private int prepareAudio() {
		
		int streamType = AudioManager.STREAM_MUSIC;
		
		AudioManager amanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        
        // Check if we need to route audio to speaker phone
        boolean useSpeakerPhone = prefs.getBoolean("useSpeakerPhone", false);
        Log.e("DC", "AudioPlayer.prepareAudio  useSpeakerPhone: " + useSpeakerPhone);

        // Check if we need to move to voice vs media
        if (useSpeakerPhone) {
        	amanager.setMode(AudioManager.MODE_IN_CALL);
       	 	amanager.setSpeakerphoneOn(true);
       	 	Log.e("DC", "AudioPlayer.prepareAudio  setBluetoothScoOn false  setBluetoothA2dpOn false!");
       	 	streamType = AudioManager.STREAM_VOICE_CALL;
        } else {
       	 	amanager.setMode(AudioManager.MODE_NORMAL);
       	 	amanager.setSpeakerphoneOn(false);
       	 	
            //Check if we need to set BT SCO
            if (!amanager.isBluetoothScoOn() && BluetoothReciever.SCOReady.get()) {
            	Log.d("DC", "Attempting to make a Bluetooth SCO Connection!");

            	try {
                    // If this throws, amanager keeps the system instance. A null result is
                    // replaced below, so amanager is never null after this block.
                    amanager = BluetoothConnector.startSCOMode(mContext);
            	} catch (Exception e) {
            		Log.e("DC", "Error: failed startSCOMode");
            	}

            	  if(amanager == null) {
            		 // fall back to the default audio manager
            		 amanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            		 Log.d("DC", "Audio not found");
            	  } else {
            		 Log.d("DC", "Bluetooth Audio Ready!");
            	  }
            }

            if (amanager.isBluetoothScoOn()) {
            	Log.d("DC", "BTSCO connected");
            	streamType = AudioManager.STREAM_VOICE_CALL;
            } 

            if (amanager.isBluetoothA2dpOn()) {
            	Log.d("DC", "A2DP connected");
            }
        }
        
		return streamType;
	}
	
	
	
	/**
	 * Blocks the calling thread until a playing prompt completes. Only one wait is made. wait()
	 * releases the monitor so PromptCompletionListener can enter and notify.
	 */
	private void start() {
		Log.d("DC", "AudioPlayer.start()");
		
		synchronized (this.promptPlayer) {
			if (this.promptPlayer.isPlaying()) {
				Log.d("DC", "Waiting for promptPlayer");			
				try {
					this.promptPlayer.wait();
				} catch(InterruptedException e) {
					Log.e("DC", "Error while waiting for Prompt Player");
				}
			}
			
		}
		this.mediaPlayer.start();
	}

}
