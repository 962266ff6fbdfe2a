/*
 * Wrappers around android.util.Log that prefix each tag with "DC " and drop the message while
 * enabled is false, which it is as written, so every call here logs nothing.
 */
package com.dc.android.util;

import android.util.Log;

public class _LOG {

	public static final String TAG = "DC";
	static final boolean enabled = false;
	
	public static void e( String name, String message ) {
		if ( enabled && message != null ) {
			Log.e( TAG + " " + name, message ); 
		}
	}

	
	public static void e( String name, String message, Exception error ) {
		if ( enabled ) {
        	// Builds the trace by hand, one class.method and line number per frame, after a blank
        	// line; unlike the other methods this one has no null check on message.
        	StackTraceElement[] strace = error.getStackTrace();
        	String s = message + "\n";
        	for ( int i = 0; i < strace.length; i++ ) {
        		s += "\n\t" + strace[i].getClassName() + "." + strace[i].getMethodName() + " LINE: " + strace[i].getLineNumber();
        	}
			Log.e( TAG + " " + name, s ); 
		}
	}
	
	
	public static void d( String name, String message ) {
		if ( enabled && message != null ) {
			Log.d( TAG + " " + name, message ); 
		}
	}
	
	
	public static void v( String name, String message ) {
		if ( enabled && message != null) {
			// v writes through Log.d, so its output appears at debug level.
			Log.d( TAG + " " + name, message ); 
		}
	}
	
	
	public static void i( String name, String message ) {
		if ( enabled && message != null ) {
			Log.i( TAG + " " + name, message );
		}
	}
	
	
	public static void w( String name, String message ) {
		if ( enabled && message != null ) {
			Log.w( TAG + " " + name, message );
		}
	}
}
