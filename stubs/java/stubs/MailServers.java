package stubs;

import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stand-in for the e-mail providers' servers: real IMAP, POP3 and SMTP servers (GreenMail) on this
 * machine, on the real ports, with and without TLS (the key in stubs/server.p12), reached through
 * the code's own host names (stubs/hosts). One set, on 127.0.0.1, answers the four known providers'
 * hosts (Gmail, Outlook, Yahoo, AOL); the other, on 127.0.0.2, answers the other domains' hosts, so
 * that an account of another domain is unknown to the providers' servers as it would be. SMTP
 * over TLS answers on 465 and, as Outlook's and AOL's settings give it, on 587.
 */
public class MailServers {
	public static GreenMail providers;
	public static GreenMail others;

	public static synchronized void start() {
		if (providers == null) {
			System.setProperty("greenmail.tls.keystore.file", "stubs/server.p12");
			System.setProperty("greenmail.tls.keystore.password", "changeit");
			providers = start("127.0.0.1");
			others = start("127.0.0.2");
		}
	}

	private static GreenMail start(String address) {
		GreenMail servers = new GreenMail(new ServerSetup[] {
				new ServerSetup(993, address, ServerSetup.PROTOCOL_IMAPS),
				new ServerSetup(143, address, ServerSetup.PROTOCOL_IMAP),
				new ServerSetup(995, address, ServerSetup.PROTOCOL_POP3S),
				new ServerSetup(110, address, ServerSetup.PROTOCOL_POP3),
				new ServerSetup(465, address, ServerSetup.PROTOCOL_SMTPS),
				new ServerSetup(25, address, ServerSetup.PROTOCOL_SMTP) });
		servers.start();
		// GreenMail runs one server per protocol; the second SMTPS port shares its mailboxes
		SmtpServer smtps587 = new SmtpServer(new ServerSetup(587, address, ServerSetup.PROTOCOL_SMTPS), servers.getManagers());
		smtps587.startService();
		try {
			smtps587.waitTillRunning(smtps587.getServerSetup().getServerStartupTimeout());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return servers;
	}
}
