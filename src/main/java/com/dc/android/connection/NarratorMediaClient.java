/*
 * Turns either a plain announcement text or a narrator message into MP3 audio by posting a
 * form-encoded request to one fixed URL and buffering the response. The public getMp3Bytes
 * overloads both delegate to one private reader. The reader gets a stream from the matching
 * getMp3Stream overload, retrying once when that returns null, then drains the stream into a byte
 * array. Both stream methods hold a wake lock for the request and set the same headers. The
 * message variant builds its body with createContent from the message and user preferences. After
 * each download the reader updates a shared "int_unstable" preference and plays a warning sound
 * only when a failure follows a success.
 */
package com.dc.android.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dc.android.R;
import com.dc.android.constants._VERSION;
import com.dc.android.data.NarratorMessage;
import com.dc.android.media.AudioPlayer;
import com.dc.android.util.WordExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 *	Connects to the narrator TTS service and returns the MP3 audio it produces.
 */
public class NarratorMediaClient {
	
	/**
	 * Single endpoint posted to by both getMp3Stream overloads.
	 */
	private static final String URLString = "https://tts.example/tts/narrate";
	
	/**
	 * Converts a narrator message into MP3 bytes.
	 */
	public static byte[] getMp3Bytes(Context context, NarratorMessage nmsg) {
		// A null text selects the message branch in getMP3Bytes.
		return getMP3Bytes(context, null, nmsg);
	}
	
	public static byte[] getMp3Bytes(Context context, String txt) {
		// A non-null text selects the announcement branch, and the message argument is then never
		// read.
		return getMP3Bytes(context, txt, null);
	}
	
	/**
	 * Reads the MP3 stream for either a plain text or a narrator message into a byte array
	 * and records whether the connection to the server was stable.
	 */
	private static byte[] getMP3Bytes(Context context, String txt, NarratorMessage nmsg) {
		// body stays null unless at least one byte is read; null is the failure signal both to
		// callers and to the stability check below.
		byte[] body = null;
		InputStream in = null;
		ByteArrayOutputStream baos = null;
		byte [] buffer = null;
		try {
			baos = new ByteArrayOutputStream();
			int size = 0;		
			
			// A retry happens only when the stream method returns null (non-OK status, timeout,
			// malformed URL or protocol error). If it throws IOException, control jumps straight
			// to the catch with no second attempt.
			if (null != txt) {
				in = getMp3Stream(context, txt);
				// try one more time
				if (null == in) {
					in = getMp3Stream(context, txt);
				}
				if (in != null) {
					buffer = new byte[8192];
				} 
			} else {	
				in = getMp3Stream(context, nmsg);
				// try one more time
				if (null == in) {
					in = getMp3Stream(context, nmsg);
				}
				if (in != null) {
					// This match is case-sensitive, unlike the equalsIgnoreCase check in
					// createContent, so a differently cased email type gets the 8192-byte buffer.
					// Buffer size only changes chunking, since every chunk is copied into baos.
					if (nmsg.getType().equals(NarratorMessage.EMAIL)) {
						buffer = new byte[1548576];
					} else {
						buffer = new byte[8192];
					}
									
				} 
			}

			Log.i("DC", "Start reading the input stream");
			int len;
			// Reads until read returns -1, and size sums the chunks: e.g. reads of 8192 and 3000
			// bytes give 11192. If no stream was obtained, in is null, the read throws, and the
			// catch leaves body null.
			while (-1 != (len=in.read(buffer))) {
				baos.write(buffer, 0, len);
				size+=len;
			}
			
			// A successful but empty response is treated the same as a failure.
			if (size > 0) {
				body = baos.toByteArray();
				Log.i("DC", size + " bytes read from TTS server connection, wrote: " 
					+ body.length);
			} else {
				body = null;
				Log.i("DC", size + " bytes read from TTS server connection, wrote: 0");
			}
				
		} catch (Exception e) {
			// Every failure, including an IOException rethrown by getMp3Stream, ends here, so this
			// method returns null instead of throwing.
			e.printStackTrace();
			Log.e("DC", "Error while downloading bytes from Vogolizer");
		} finally {
			// Closing is best effort; a failed close is ignored and does not change the returned
			// body.
			try {
				if (null != in) {
					in.close();
				}
				if (null != baos) {
					baos.close();
				}

			} catch (IOException e) {
			}
		}
		
		/**
		 * Store the fact that Internet was unable to connect
		 */

		SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pubPrefs.edit();
		// The flag records whether the previous download failed, so the warning plays once per run
		// of failures rather than on every call.
		boolean internet_unstable = pubPrefs.getBoolean("int_unstable", false);
		
		/**
		 * Find out if the connection made to the server is stable.
		 */
		if (null == body || body.length <= 0) {
			// Only the first failure after a success plays the sound: for results fail, fail,
			// succeed, fail it plays on the first and fourth calls. The flag is committed before
			// playback starts.
			if (!internet_unstable) {
				editor.putBoolean("int_unstable", true);
				editor.commit();
				// Play the sound file notifying Internet unavailability
				AudioPlayer audio = AudioPlayer.getInstance();				
				audio.waitForPlayer();
				audio.play(R.raw.internet_unstable);
				audio.waitForPlayer();						
			}
		} else {
			/**
			 * We had a successful connection, continue on
			 */
			if (internet_unstable) {
				// Clearing the flag re-arms the warning; commit only runs when the value changes,
				// so repeated successes write nothing.
				editor.putBoolean("int_unstable", false);
				editor.commit();
			}
		}
		
		return body;
	}
	
	/**
	 * Posts a plain text announcement and returns the MP3 stream, or null if the server did not answer with HTTP_OK.
	 * @throws IOException
	 */
	private static InputStream getMp3Stream(Context context, String msg) throws IOException {
		// Returns null for a non-OK status, socket timeout, malformed URL or protocol error. Any
		// other exception inside the try is logged and rethrown as IOException. Failures before
		// the try (URL, connection, power manager, wake lock) propagate directly.
		InputStream in = null;
		String vid = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);		
		try {
			if (null != context.getApplicationInfo()) {
				vid = context.getApplicationInfo().processName;
			}
			if (vid.length() < 1) {
				// continue with default
			}
		} catch (Throwable t) {
			// continue with default
		}
		
		String userAgent = _VERSION.getCustomUserAgent(context);
		Log.i("DC", userAgent);
		URL url = new URL(URLString);
        // This sets the process-wide default verifier for all later HttpsURLConnection instances,
        // not just this one.
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		Log.d("DC", "About to openconnection");
		HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();
		Log.d("DC", "connection opened.");
        if(!(httpConn instanceof HttpURLConnection))
        	throw new IOException("Not an HTTP connection");
        Log.d("DC", "Is a HTTP connection... Proceeding");
        int statusCode;
        
        // we want to lock the CPU while downloading!
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (null == pm) {
        	throw new IOException("No permission to acquire power manager");
        }
        // A screen-dim wake lock keeps the device awake for the request; the finally block below
        // releases it however the try exits.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DC");
        if (null == wl) {
	    	throw new IOException("No permission to acquire wakelock");
	    }

        try {
        	wl.acquire();
	    	Log.d("DC", "Wakelock acquired");

	        httpConn.setDoInput(true);
	        httpConn.setDoOutput(true);
	        httpConn.setUseCaches(false);
	        httpConn.setRequestMethod("POST");
	        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF8"); 	        
	        httpConn.setRequestProperty("User-Agent", userAgent);
	        httpConn.setRequestProperty("X-VOTG-USERAGENT",userAgent);
	        httpConn.setRequestProperty("X-VOTG-FINGERPRINT", Build.FINGERPRINT);
	        httpConn.setRequestProperty("Authorization", HttpRequestHelper.getAuthHeader());
	        // Each field is appended with a leading "&", so the body begins "&type=ANNOUNCEMENT";
	        // only the message text is URL-encoded.
	        String content = "";
	        content += "&type=" + "ANNOUNCEMENT";
	        content += "&body=" + URLEncoder.encode(msg, "utf-8");
			// Falls back to a fixed placeholder ID when no user ID has been stored.
			String userID = prefs.getString("userInfo_userID", "Android_Unkown_ID");
	        content += "&userID=" + userID;
			content += "&ttsEngine=" + "FOX";
			content += "&startPause=" + 0;
			
			Log.d("DC", "About to get output stream (1)");
	        // The body must be written before getResponseCode, which sends the request; after that
	        // the output stream can no longer be used.
	        OutputStreamWriter output = new OutputStreamWriter(httpConn.getOutputStream(), "UTF8");
	        Log.d("DC", "Got output stream");	        
			Log.d("DC", "CONTENT: " + content);
	        output.write(content);
	        output.flush();
	        output.close();	        
	        Log.d("DC", "About to get response... (1)");
	        statusCode = httpConn.getResponseCode();
	        Date date = new Date(httpConn.getDate());
	        Log.d("DC", "DATE: " + date.toLocaleString());
	        Log.d("DC", "NarratorMediaClient.getMp3Stream  Got Response code and made connection");
	        // Only status 200 yields a stream, which getMP3Bytes reads and closes. Other codes
	        // disconnect and return null, which lets the caller retry.
	        if (statusCode == HttpsURLConnection.HTTP_OK) {
	        	in = httpConn.getInputStream();
	            Log.i("DC", "NarratorMediaClient.getMp3Stream  Response Code: " + 
	            		"HTTP_OK");
	        } else {
	        	Log.e("DC", "NarratorMediaClient.getMp3Stream  Response Code: " + 
	        			statusCode);
	        	httpConn.disconnect();
	        }
        } catch(SocketTimeoutException ste) {
        	Log.e("DC", "SocketTimeoutException", ste);
        } catch(MalformedURLException e) {
        	Log.e("DC", "MalformedURLException", e);
        } catch(ProtocolException e) {
        	Log.e("DC", "ProtocolException", e);
        } catch(Exception e) {
        	Log.e("DC", "Exception", e);
        	throw new IOException("Error connecting");
        }
        finally {
        	wl.release();
        	Log.d("DC", "Wakelock released");
        }
		return in;		
	}
	
	
	/**
	 * Builds the form-encoded request body for a narrator message, or returns null on failure.
	 */
	private static String createContent(Context context, NarratorMessage nmsg) {
		// On exception this returns whatever was built so far. It is null only if encoding the
		// sender alias fails; if max_words_pref is not an integer, the result holds just the
		// senderAlias field.
		String content = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			boolean detectLanguage = prefs.getBoolean("lan_det_pref", false);		
			content = "&senderAlias=" + URLEncoder.encode(nmsg.getFrom(), "utf-8");
	
	 		// The preference is stored as a string, so it is parsed before the body is cut to that
	 		// many words (50 by default) and encoded.
	 		int numberOfWords = Integer.parseInt(prefs.getString("max_words_pref", "50"));		
	 		String words = WordExtractor.extractWords(nmsg.getMessageBody(), numberOfWords);
	 		content += "&duplicatePlay=true";
	 		content += "&sender=" + URLEncoder.encode(nmsg.getReplyTo(), "utf-8");
	 		content += "&type=" + nmsg.getType();
	 		content += "&body=" + URLEncoder.encode(words, "utf-8");
	 		
	 		String subject = nmsg.getSubject();
	 		// A null subject becomes empty so that encoding it below cannot fail.
	 		if (null == subject) {
	 			subject = "";
	 		}
	 		
	 		// The three email flags each default to true and are always sent as explicit true or
	 		// false; the subject text itself is sent only when its flag is on.
	 		if (NarratorMessage.EMAIL.equalsIgnoreCase(nmsg.getType())) {
		 		// play email sender
		 		boolean readEmailCheck = prefs.getBoolean("read_email_sender", true);	
		 		if (readEmailCheck) {
		 			content += "&emailPlaySender=true"; 	
		 		} else {
		 			content += "&emailPlaySender=false"; 
		 		}
		 		// play email body 
		 		readEmailCheck = prefs.getBoolean("read_email_body_pref", true);	
		 		if (readEmailCheck) {
		 			content += "&emailPlayBody=true"; 	
		 		} else {
		 			content += "&emailPlayBody=false"; 	 
		 		}
	 		
		 		// play email subject 
		 		readEmailCheck = prefs.getBoolean("read_email_sub_pref", true);	
		 		if (readEmailCheck) {
		 			content += "&emailPlaySubject=true"; 	 
		 			content += "&subject=" + URLEncoder.encode(subject, "utf-8");
		 		} else {
		 			content += "&emailPlaySubject=false"; 	 
		 		}
	 		}
	 		
	 		// Nothing is sent for language detection when the preference is off.
	 		if (detectLanguage) {
	 			content += "&detectLanguage=true";
	 		}
			// user language and country from the default locale
			Locale locale = Locale.getDefault();
			// Language falls back to "en" when the locale or its language is blank; country is
			// added only when non-blank. For example, en_US gives
			// "&userLanguage=en&userCountry=US", while a bare fr gives only "&userLanguage=fr".
			if (null != locale) {
				String lan = locale.getLanguage();
				if (null != lan && lan.trim().length() > 0) {
					content += "&userLanguage=" + lan.trim();
				} else {
					content += "&userLanguage=" + "en";
				}
				
				String cou = locale.getCountry();
				if (null != cou && cou.trim().length() > 0) {
					content += "&userCountry=" + cou.trim();
				}
			} else {
				content += "&userLanguage=" + "en";
			}
			
			String userID = prefs.getString("userInfo_userID", "Android_Unkown_ID");
	        content += "&userID=" + userID;
				        
			// Engine and start pause are the same fixed values the announcement request sends.
			content += "&ttsEngine=" + "FOX";
			content += "&startPause=" + 0;
		} catch (Exception e) {
			Log.e("DC", "Exception", e);
		}
		return content;
	}
	

	
	/**
	 * Posts a narrator message and returns the MP3 stream, or null if the server did not answer with HTTP_OK.
	 * @throws IOException
	 */
	private static InputStream getMp3Stream(Context context, NarratorMessage nmsg) throws IOException {
		// Uses the same connection setup, headers, wake lock and error handling as the text
		// variant; only the body differs.
		InputStream in = null;
		String userAgent = _VERSION.getCustomUserAgent(context);
		Log.i("DC", userAgent);
		URL url = new URL(URLString);
        HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		Log.d("DC", "About to openconnection");
		HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection();
		Log.d("DC", "connection opened.");
        if(!(httpConn instanceof HttpURLConnection))
        	throw new IOException("Not an HTTP connection");
        Log.d("DC", "Is a HTTP connection... Proceeding");
        int statusCode;	
        
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        if (null == pm) {
        	throw new IOException("No permission to acquire power manager");
        }
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DC");
        if (null == wl) {
	    	throw new IOException("No permission to acquire wakelock");
	    }

	    try {
	    	wl.acquire();
	    	Log.d("DC", "Wakelock acquired");

	        httpConn.setDoInput(true);
	        httpConn.setDoOutput(true);
	        httpConn.setUseCaches(false);
	        httpConn.setRequestMethod("POST");
	        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF8"); 	        
	        httpConn.setRequestProperty("User-Agent", userAgent);
	        httpConn.setRequestProperty("X-VOTG-USERAGENT",userAgent);
	        httpConn.setRequestProperty("X-VOTG-FINGERPRINT", Build.FINGERPRINT);
	        httpConn.setRequestProperty("Authorization", HttpRequestHelper.getAuthHeader());
	        
	        // The body is built inside the try, after the lock is taken and headers are set. A
	        // null result makes the write throw, and the generic catch turns that into
	        // IOException.
	        String content = createContent(context, nmsg);
			
			Log.d("DC", "About to get output stream");
	        OutputStreamWriter output = new OutputStreamWriter(httpConn.getOutputStream(), "UTF8");
	        Log.d("DC", "Got output stream");	        
			Log.d("DC", "CONTENT: " + content);
	        output.write(content);
	        output.flush();
	        output.close();	        
	        Log.d("DC", "About to get response...");
	        statusCode = httpConn.getResponseCode();
	        Date date = new Date(httpConn.getDate());
	        Log.d("DC", "DATE: " + date.toLocaleString());
	        Log.d("DC", "Got NarratorMediaClient.getMp3Stream2  Response code and made connection");
	        // The same ownership rule applies: getMP3Bytes reads and closes the returned stream.
	        if (statusCode == HttpsURLConnection.HTTP_OK) {
	        	in = httpConn.getInputStream();
	            Log.i("DC", "NarratorMediaClient.getMp3Stream2  Response Code: " + 
	            		"HTTP_OK");
	        } else {
	        	Log.e("DC", "NarratorMediaClient.getMp3Stream2  Response Code: " + 
	        			statusCode);
	        	httpConn.disconnect();
	        }
        } catch(SocketTimeoutException ste) {
        	Log.e("DC", "SocketTimeoutException", ste);
        } catch(MalformedURLException e) {
        	Log.e("DC", "MalformedURLException", e);
        } catch(ProtocolException e) {
        	Log.e("DC", "ProtocolException", e);
        } catch(Exception e) {
        	Log.e("DC", "Exception", e);
        	throw new IOException("Error connecting");
        }
        finally {
        	// Release runs on every exit from the try, including the rethrow, so the lock does not
        	// outlive this call.
        	wl.release();
        	Log.d("DC", "Wakelock released");
        }
        
		return in;		
	}
}
