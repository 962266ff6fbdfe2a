/*
 * Works out mail server settings for an EmailAccount, writes them onto it, and verifies them by
 * test-connecting with JavaMail. checkForKnownDomain maps the address's domain to one of four
 * built-in providers. getSettingsForKnownDomain then copies that provider's fixed incoming and
 * outgoing constants onto the account, and incomingServerCheck logs in to the incoming store using
 * Properties from getProperties. tryGuess instead walks lists of host prefixes, protocols and
 * ports until incomingServerCheck connects, while checkSmtpValidity tests the outgoing server
 * separately.
 */
package com.dc.android.email;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dc.android.R;
import com.dc.android.util._LOG;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

public class EmailSetupTasks {
	static final String CLASS_NAME = EmailSetupTasks.class.getSimpleName();
	/**
	 * Each provider has a key stored through setProvider, an incoming protocol, host, port and SSL
	 * flag, and an outgoing protocol, host and port. getProviderImage matches on the incoming host
	 * constants.
	 */
	final static String GMAIL_PROVIDER = "gmail";

	final static String GMAIL_PROTOCOL = "imaps";
	final static String GMAIL_IMAP_SERVER = "imap.gmail.com";
	final static String GMAIL_IMAP_PORT = "993";
	final static String GMAIL_SSL = "yes";

	final static String GMAIL_SMTP_PROTOCOL = "smtps";
	final static String GMAIL_SMTP_SERVER = "smtp.gmail.com";
	final static String GMAIL_SMTP_PORT = "465";
	
	final static String HOTMAIL_PROVIDER = "hotmail";

	final static String HOTMAIL_PROTOCOL = "imaps";
	final static String HOTMAIL_SERVER = "imap-mail.outlook.com";
	final static String HOTMAIL_PORT = "993";
	final static String HOTMAIL_SSL = "yes";

	final static String HOTMAIL_SMTP_PROTOCOL = "smtps";
	final static String HOTMAIL_SMTP_SERVER = "smtp.live.com";
	final static String HOTMAIL_SMTP_PORT = "587";

	final static String YAHOO_PROVIDER = "yahoo";
	
	final static String YAHOO_PROTOCOL = "imaps";
	final static String YAHOO_IMAP_SERVER = "imap-ssl.mail.yahoo.com";
	final static String YAHOO_IMAP_PORT = "993";
	final static String YAHOO_SSL = "yes";

	final static String YAHOO_SMTP_PROTOCOL = "smtps";
	final static String YAHOO_SMTP_SERVER = "smtp.mail.yahoo.com";
	final static String YAHOO_SMTP_PORT = "465";
	
	final static String AOL_PROVIDER = "aol";
	
	final static String AOL_PROTOCOL = "imaps";
	final static String AOL_IMAP_SERVER = "imap.aol.com";
	final static String AOL_IMAP_PORT = "993";
	final static String AOL_SSL = "yes";

	final static String AOL_SMTP_PROTOCOL = "smtps";
	final static String AOL_SMTP_SERVER = "smtp.aol.com";
	final static String AOL_SMTP_PORT = "587";

	volatile boolean bottomUp = false;
	
	/**
	 * Returns null for a null account and returns an account already marked set up untouched.
	 * Otherwise the text between the @ and the last dot picks the provider by prefix: a domain of
	 * yahoo.co.uk gives expectedHost yahoo.co, which starts with yahoo. A domain with no dot makes
	 * substring(0, -1) throw.
	 */
	public static EmailAccount checkForKnownDomain(EmailAccount account) {
		if (account == null) {
			Log.e("DC", "checkForKnownDomain  account = null!");
			return null;
		}

		if(account.isSetup()) {
			Log.e("DC", "checkForKnownDomain  account is setup!");
			return account;
		}
		
		String address = account.getEmail();
		int index = address.indexOf('@');
		String part = address.substring(index + 1).toLowerCase();
		index = part.lastIndexOf('.');
		String expectedHost = part.substring(0, index).intern();

		Log.e("DC", "expectedHost: " + expectedHost);

		if (expectedHost.startsWith(GMAIL_PROVIDER)) {
			account.setProvider(GMAIL_PROVIDER);
		}
		else if (expectedHost.startsWith(YAHOO_PROVIDER) ||
				expectedHost.startsWith("ymail") || expectedHost.startsWith("rocketmail")) {
			account.setProvider(YAHOO_PROVIDER);
		}
		else if (expectedHost.startsWith(AOL_PROVIDER)) {
			account.setProvider(AOL_PROVIDER);
		}
		else if (expectedHost.startsWith(HOTMAIL_PROVIDER) || expectedHost.startsWith("live")) {
			account.setProvider(HOTMAIL_PROVIDER);
		}

		// A provider set earlier by a caller is still used when no prefix matched.
		// incomingServerCheck already marks the account set up on success.
		if (account.getProvider() != null) {
			getSettingsForKnownDomain(account);
			boolean server = incomingServerCheck(account);
			if(server)
				account.setSetup(true);
		}

		return account;

	}

	/**
	 * Leaves the account unchanged when it is already set up or its provider matches none of the
	 * four keys, compared ignoring case. Returns null only for a null account or null provider.
	 * Only server fields are written; email and password come from elsewhere.
	 */
	public static EmailAccount getSettingsForKnownDomain(EmailAccount account) {
		if (account == null) {
			Log.e("DC", "getSettingsForKnownDomain  account = null!");
			return null;
		}
		
		if(account.isSetup()) {
			Log.e("DC", "getSettingsForKnownDomain  account is setup!");
			return account;
		}
		
		String provider = account.getProvider();
		if (provider == null) {
			Log.e("DC", "getSettingsForKnownDomain  provider = null!");
			return null;
		}

		Log.e("DC", "provider: " + provider);
		
		if (provider.equalsIgnoreCase(GMAIL_PROVIDER)) {
			account.setProtocol(GMAIL_PROTOCOL);
			account.setServer(GMAIL_IMAP_SERVER);
			account.setPort(GMAIL_IMAP_PORT);
			account.setSsl(GMAIL_SSL);

			account.setSmtpHost(GMAIL_SMTP_SERVER);
			account.setSmtpPort(GMAIL_SMTP_PORT);
			account.setSmtProtocol(GMAIL_SMTP_PROTOCOL);
		}
		else if (provider.equalsIgnoreCase(YAHOO_PROVIDER)) {
			account.setProtocol(YAHOO_PROTOCOL);
			account.setServer(YAHOO_IMAP_SERVER);
			account.setPort(YAHOO_IMAP_PORT);
			account.setSsl(YAHOO_SSL);

			account.setSmtpHost(YAHOO_SMTP_SERVER);
			account.setSmtpPort(YAHOO_SMTP_PORT);
			account.setSmtProtocol(YAHOO_SMTP_PROTOCOL);
		}
		else if (provider.equalsIgnoreCase(AOL_PROVIDER)) {
			account.setProtocol(AOL_PROTOCOL);
			account.setServer(AOL_IMAP_SERVER);
			account.setPort(AOL_IMAP_PORT);
			account.setSsl(AOL_SSL);

			account.setSmtpHost(AOL_SMTP_SERVER);
			account.setSmtpPort(AOL_SMTP_PORT);
			account.setSmtProtocol(AOL_SMTP_PROTOCOL);
		}
		else if (provider.equalsIgnoreCase(HOTMAIL_PROVIDER)) {
			account.setProtocol(HOTMAIL_PROTOCOL);
			account.setServer(HOTMAIL_SERVER);
			account.setPort(HOTMAIL_PORT);
			account.setSsl(HOTMAIL_SSL);

			account.setSmtpHost(HOTMAIL_SMTP_SERVER);
			account.setSmtpPort(HOTMAIL_SMTP_PORT);
			account.setSmtProtocol(HOTMAIL_SMTP_PROTOCOL);
		}

		return account;
	}

	/**
	 * Maps an incoming host back to its logo by comparing it, ignoring case, with the four
	 * incoming host constants. They differ, so at most one branch assigns. Any other host yields
	 * null, and a null incomingServer throws.
	 */
	public static Drawable getProviderImage(String incomingServer, Resources res) {
		Drawable image = null;
		
		if (incomingServer.equalsIgnoreCase(GMAIL_IMAP_SERVER)) {
			image = res.getDrawable(R.drawable.gmail);
		}
		
		if (incomingServer.equalsIgnoreCase(HOTMAIL_SERVER)) {
			image = res.getDrawable(R.drawable.outlook);
		}
		
		if (incomingServer.equalsIgnoreCase(YAHOO_IMAP_SERVER)) {
			image = res.getDrawable(R.drawable.yahoo);
		}
		
		if (incomingServer.equalsIgnoreCase(AOL_IMAP_SERVER)) {
			image = res.getDrawable(R.drawable.aol);
		}
		
		return image;
	}

	/**
	 * Builds JavaMail properties keyed by the protocol name, for example mail.imaps.host. SSL
	 * stays on unless the ssl field is "no" in any case, so a null ssl keeps it on. Any exception
	 * is logged and the properties set so far are returned.
	 */
	public static Properties getProperties(EmailAccount account) {

		boolean useSsl = true;
		Properties props = new Properties();
		try {
			String p = account.getProtocol();
			String s = account.getServer();
			String ssl = account.getSsl();

			// AOL always goes through plain "imap" with SSL appended below
			if(AOL_IMAP_SERVER.equals(s)) {
				// Forcing imap here lets the SSL branch below turn it into imaps and write that
				// back, whatever protocol was stored.
				p = "imap";
				useSsl = true;
			}
			else if(ssl != null && "no".compareToIgnoreCase(ssl) == 0)
				useSsl = false;

			if(useSsl) {
				Log.d("DC", "SSL ENABLED");
				// Appending s also updates the account: protocol imap with ssl yes becomes imaps,
				// and every key below uses mail.imaps.
				if(p != null && !p.endsWith("s")) {
					p += "s";
					account.setProtocol(p);
				}
				setProperty(props, "mail." + p + ".socketFactory.class",
						"javax.net.ssl.SSLSocketFactory");
				setProperty(props, "mail." + p + ".socketFactory.fallback", "false");
			}

			setProperty(props, "mail.store.protocol", p);
			setProperty(props, "mail." + p + ".host", s);
			setProperty(props, "mail." + p + ".port", account.getPort());
			// JavaMail reads these timeouts in milliseconds, so each connect and read waits at
			// most ten seconds.
			setProperty(props, "mail." + p + ".connectiontimeout", "10000");
			setProperty(props, "mail." + p + ".timeout", "10000");
			setProperty(props, "mail." + p + ".connectionpooltimeout", "10000");
		} catch (Exception e) {
			
			Log.e("DC", "getProperties " + e.getMessage());
		}
		return props;
	}

	public static void setProperty(Properties props, String key, String value) {
		props.setProperty(key, value);
	}

	/**
	 * Check the values for correctness by trying to connect to the incoming
	 * server.
	 * 
	 * @param account
	 *            You must set the email address, password, server, port and the protocol.
	 */
	public static boolean incomingServerCheck(EmailAccount account) {
		Store store = null;
		boolean result = false;
		String protocol = null;
		String server = null;
		
		try {
			// getProperties runs first because it can rewrite the account's protocol. Reading the
			// protocol afterwards keeps getStore in step with the property keys.
			Properties props = getProperties(account);
			protocol = account.getProtocol();
			server = account.getServer();
			Session session = Session.getInstance(props);
			store = session.getStore(protocol);

			// check connection to the server
			Log.d("DC", "connecting to incoming server: " + server
					+ "  protocol: " + protocol);

			// A failed login or unreachable host surfaces as an exception. Any exception gives a
			// false return and leaves the setup flag as it was.
			store.connect(server, account.getEmail(), account.getPassword());
			Log.e("DC", "incomingServerCheck  store.isConnected: " + store.isConnected());
			
			boolean pop3 = "pop3".equals(protocol);
			if (!pop3)
				pop3 = "pop3s".equals(protocol);

			if(store != null)
				store.close();

			result = true;
			account.setSetup(true);
			Log.e("DC", "incomingServerCheck  setup TRUE!");
		} catch (MessagingException me) {

			Log.e("DC", "MessagingException " + me);
			result = false;
			Log.d("DC", server + "\n" + me.getMessage());
			me.printStackTrace();
		}
		catch (Exception e) {
			Log.e("DC", "Exception " + e);
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns false for a null account or a MessagingException during connect. An
	 * AuthenticationFailedException is rethrown, letting callers tell bad credentials apart, and a
	 * NoSuchProviderException from getTransport propagates. It never changes the setup flag.
	 */
	public static boolean checkSmtpValidity(EmailAccount account)
			throws AuthenticationFailedException, NoSuchProviderException {

		if (account == null)
			return false;

		boolean ok = true;
		String s = account.getSmtpHost();
		
		String p = account.getSmtpPort();
		String sp = account.getSmtProtocol();
		// An empty or missing outgoing protocol defaults to smtps and is stored back on the
		// account.
		if(sp == null || sp.length() == 0) {
			sp = "smtps";
			account.setSmtProtocol(sp);
		}

		Properties props = new Properties();
		props.clear();
		// Only an exact lowercase smtps adds the SSL socket factory. The transport is always plain
		// smtp reading the mail.smtp keys, with STARTTLS enabled either way. A null host or port
		// makes put throw, because Properties rejects null values.
		if("smtps".equals(sp)) {
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
		}
		props.put("mail.smtp.starttls.enable","true");
		props.put("mail.smtp.host", s);
		props.put("mail.smtp.port", p);
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.debug", "true");
		
		Log.d("DC", "SMTP Protocol: " + sp);
		Log.d("DC", "SMTP HOST: " + s);
		Log.d("DC", "SMTP PORT: " + p);
		
		Session session = Session.getInstance(props);

		Transport transport = session.getTransport("smtp");

		try {
			transport.connect(account.getEmail(), account.getPassword());
			transport.close();
			Log.d("DC", "checkSmtpValidity  Successfully Opened Connection");
			ok = true;
		}
		catch(AuthenticationFailedException aex) {
			Log.d("DC", "checkSmtpValidity  AuthenticationFailedException");
			ok = false;
			aex.printStackTrace();
			throw aex;

		} catch (MessagingException mex) {
			Log.d("DC", "checkSmtpValidity  Failed to setup SMTP");
			mex.printStackTrace();
			ok = false;
		}
				
		return ok;
	}

	/**
	 * Tries to guess the settings for an account by checking common host
	 * patterns and checking different combinations.
	 * 
	 * @param account
	 */
	public static EmailAccount tryGuess(EmailAccount account) {
		// If the address cannot be parsed, the error is logged and host stays null, so the
		// candidate hosts below end in the text null.
		String email = null;
		String host = null;
		
		boolean result = false;
		try {
			email = account.getEmail();
			int at = email.indexOf('@');
			host = email.substring(at + 1).toLowerCase();
			
			_LOG.v(CLASS_NAME, "Host: " + host);
		} catch (Exception e) {

			_LOG.e(CLASS_NAME, "tryGuess  " + e.getMessage());
		}

		// Combinations run in a fixed order, and the first one that logs in is kept. First imaps,
		// then imap, each over 5 prefixes and 4 ports; then pop3s and pop3 over 6 prefixes and 4
		// ports. That is up to 88 attempts, each bounded by the ten-second timeouts. For
		// example.org the first try is imap.example.org on port 993.
		String incomingImapProtocols [] = {"imaps", "imap"};
		String incomingImapSslList [] = {"yes", "no"};
		String incomingImapServerList [] = {"imap", "imaps", "mail", "imap-ssl", "incoming"};
		String incomingImapPorts [] = {"993", "143", "585", "80"};
		
		String incomingPopProtocols [] = {"pop3s", "pop3"};
		String incomingPopServerList [] = {"pop", "pop3", "mail", "pops", "pop3s", "incoming"};
		String incomingPopSslList [] = {"yes", "no"};
		String incomingPopPorts [] = {"995", "110", "25", "80"};
		
		// try the most common imap ports

		//first imapS
		for(int g = 0; g < incomingImapProtocols.length; g++) {
			account.setProtocol(incomingImapProtocols[g]);
			// Protocol and SSL arrays are paired by index, so imaps goes with ssl yes and imap
			// with ssl no. getProperties therefore leaves each protocol name unchanged.
			account.setSsl(incomingImapSslList[g]);
			
			for(String serv : incomingImapServerList) {
				for(String port : incomingImapPorts) {
					String server = serv + "." + host;
					
					account.setServer(server);
					account.setPort(port);

					result = incomingServerCheck(account);
					
					// The break leaves the port loop, and the checks after each outer loop carry
					// the stop outward. The winning server, port, protocol and ssl stay on the
					// account.
					if (result) {
						account.setSetup(true);
						break;
					}
				}
				if (result) {
					break;
				}
			}
			if(result)
				break;
		}

		//if not imap, try with pop:
		if (!result) {
			for(int g = 0; g < incomingPopProtocols.length; g++) {
				account.setProtocol(incomingPopProtocols[g]);
				account.setSsl(incomingPopSslList[g]);

				for(String serv : incomingPopServerList) {
					for(String port : incomingPopPorts) {
						String server = serv + "." + host;

						account.setServer(server);
						account.setPort(port);

						result = incomingServerCheck(account);

						if (result) {
							account.setSetup(true);
							break;
						}
					}
					if (result) {
						break;
					}
				}
				if(result)
					break;
			}
		}
		//finished
		if (result)
		
			Log.d("DC", "tryGuess  SUCCESS");

		// The account is returned whether or not anything connected. On failure it holds the last
		// combination tried, so isSetup() tells the outcome.
		return account;
	}
}
