package com.dc.android.email;

import android.util.Log;

import com.dc.android.connection.HttpRequestHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asks the app's service for the mail server settings of an address's domain.
 */
public class EmailVotgLookup {

	private static final String URLString = "https://tts.example/email/settings?domain=";

	/**
	 * Fills the account with the incoming and outgoing settings that the service knows for its
	 * domain and returns it; null when the domain is unknown or the service can't be reached. The
	 * answer is a list of key=value lines: protocol, server, port, ssl, smtpHost, smtpPort,
	 * smtpProtocol.
	 */
	public static EmailAccount lookupSettings(EmailAccount account, String userAgent) {
		HttpsURLConnection conn = null;
		try {
			String email = account.getEmail();
			String domain = email.substring(email.indexOf('@') + 1).toLowerCase();
			conn = (HttpsURLConnection) new URL(URLString + URLEncoder.encode(domain, "utf-8")).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Authorization", HttpRequestHelper.getAuthHeader());
			if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
				Log.i("DC", "EmailVotgLookup  no settings for " + domain + ": " + conn.getResponseCode());
				return null;
			}
			Properties settings = new Properties();
			InputStream in = conn.getInputStream();
			settings.load(in);
			in.close();
			account.setProtocol(settings.getProperty("protocol"));
			account.setServer(settings.getProperty("server"));
			account.setPort(settings.getProperty("port"));
			account.setSsl(settings.getProperty("ssl"));
			account.setSmtpHost(settings.getProperty("smtpHost"));
			account.setSmtpPort(settings.getProperty("smtpPort"));
			account.setSmtProtocol(settings.getProperty("smtpProtocol"));
			return account;
		} catch (Exception e) {
			Log.e("DC", "EmailVotgLookup  lookup failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
