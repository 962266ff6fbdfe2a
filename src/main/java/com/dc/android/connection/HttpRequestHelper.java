package com.dc.android.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.widget.Toast;

import java.nio.charset.Charset;

public class HttpRequestHelper {

	/**
	 * The client name that the user agent starts with (see _VERSION.getCustomUserAgent).
	 */
	private static final String CLIENT_NAME = "DC";

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isDeviceOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void errorToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	/**
	 * The Authorization value for the narration service: HTTP Basic with the client name as the
	 * user and no password.
	 */
	public static String getAuthHeader() {
		byte[] credentials = (CLIENT_NAME + ":").getBytes(Charset.forName("UTF-8"));
		return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
	}
}
