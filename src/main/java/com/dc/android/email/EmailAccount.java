/*
 * Holds the settings of one mail account as plain strings, ports included, with two flags that
 * start out false. The setup form, the settings lookup and the database helper read and fill these
 * fields, and the show screen reads and changes the password. The fields do no checking or
 * conversion of their own, so callers must parse the port text themselves.
 */
package com.dc.android.email;

/**
 * One e-mail account: the login, the incoming server and the optional SMTP server. The setup flag
 * tells that the incoming server accepted the login; the update flag tells that an account already
 * stored is being edited.
 */
public class EmailAccount {
	private String email;
	private String password;
	private String protocol;
	/**
	 * Host of the incoming server; its protocol and port are kept in separate fields.
	 */
	private String server;
	private String port;
	/**
	 * Kept as text, as the settings service sends it, and not as a boolean.
	 */
	private String ssl;
	/**
	 * This field stays null or empty until SMTP is set up, and the show screen then displays a
	 * placeholder text.
	 */
	private String smtpHost;
	private String smtpPort;
	private String smtProtocol;
	private String provider;
	/**
	 * Set only after the incoming server has accepted the login.
	 */
	private boolean setup = false;
	private boolean update = false;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getSsl() {
		return ssl;
	}

	public void setSsl(String ssl) {
		this.ssl = ssl;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public String getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(String smtpPort) {
		this.smtpPort = smtpPort;
	}

	public String getSmtProtocol() {
		return smtProtocol;
	}

	public void setSmtProtocol(String smtProtocol) {
		this.smtProtocol = smtProtocol;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public boolean isSetup() {
		return setup;
	}

	public void setSetup(boolean setup) {
		this.setup = setup;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}
}
