package com.dc.android.email;

import android.widget.TextView;

import com.dc.android.App;
import com.dc.android.R;

import com.icegreen.greenmail.util.GreenMail;

import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import stubs.Host;
import stubs.MailServers;

/** Mail arriving in a mailbox, accounts stored as the setup form stores them, and checks as the user sees them. */
class Mail {
	static final long HOUR = 3600 * 1000L;

	static MimeMessage message(String from, String to, String subject, long sentAgo) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(from));
		message.setRecipients(javax.mail.Message.RecipientType.TO, to);
		message.setSubject(subject);
		message.setSentDate(new Date(System.currentTimeMillis() - sentAgo));
		return message;
	}

	/** Puts the message into the user's INBOX, read (seen) or not. */
	static void deliver(GreenMail servers, String user, MimeMessage message, boolean seen) throws Exception {
		message.saveChanges();
		servers.getManagers().getImapHostManager().getInbox(servers.getUserManager().getUser(user))
				.appendMessage(message, seen ? new Flags(Flags.Flag.SEEN) : new Flags(), new Date());
	}

	static void deliver(GreenMail servers, String user, String from, String subject, String body, long sentAgo) throws Exception {
		MimeMessage message = message(from, user, subject, sentAgo);
		message.setText(body);
		deliver(servers, user, message, false);
	}

	/**
	 * The app switched on with ann@gmail.com (password pw) and the given accounts stored, once the
	 * session's first pass has checked them; the others' users must exist on their servers.
	 */
	static App onWithGmail(EmailAccount... others) throws Exception {
		MailServers.start();
		MailServers.providers.setUser("ann@gmail.com", "pw");
		App app = App.launch(true);
		store(app, gmail("ann@gmail.com", "pw"));
		for (EmailAccount other : others) {
			store(app, other);
		}
		app.switchOn();
		awaitCheck(app);
		return app;
	}

	/** Stores the account as the setup form does after its check, then the user looks at the Email tab. */
	static void store(App app, EmailAccount account) throws Exception {
		new EmailAccountDbHelper(RuntimeEnvironment.getApplication()).storeEmailSetup(account);
		app.tab(2);
		app.tab(0);
	}

	/** An account as the setup form stores it after the servers were entered by hand, without SMTP. */
	static EmailAccount account(String address, String password, String protocol, String server, String port) {
		EmailAccount account = new EmailAccount();
		account.setEmail(address);
		account.setPassword(password);
		account.setProtocol(protocol);
		account.setServer(server);
		account.setPort(port);
		account.setSmtpHost("");
		account.setSmtpPort("");
		return account;
	}

	static EmailAccount gmail(String address, String password) {
		return known("gmail", address, password);
	}

	/** An account of a known provider ("gmail", "hotmail", "yahoo", "aol") as its setup form stores it. */
	static EmailAccount known(String provider, String address, String password) {
		EmailAccount account = new EmailAccount();
		account.setEmail(address);
		account.setPassword(password);
		account.setProvider(provider);
		EmailSetupTasks.getSettingsForKnownDomain(account);
		return account;
	}

	static String status(App app) {
		return ((TextView) app.view(R.id.status_display)).getText().toString();
	}

	/** Waits for the next check of the accounts to end: the countdown starts again from its top. */
	static void awaitCheck(App app) throws Exception {
		// e-mail is checked every 5 minutes (email_freq): the countdown restarts at 299 s
		String[] countdown = app.main.getString(R.string.timetorefresh).split("%d");
		Pattern restarted = Pattern.compile(Pattern.quote(countdown[0]) + "2\\d\\d" + Pattern.quote(countdown[1]));
		Host.waitFor(() -> !restarted.matcher(status(app)).matches());
		Host.waitFor(() -> restarted.matcher(status(app)).matches());
	}

	/** Check now, then waits until that check has ended. */
	static void checkNow(App app) throws Exception {
		App.tap(app.view(R.id.check_now_button));
		awaitCheck(app);
	}
}
