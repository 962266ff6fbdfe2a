package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's narration web service (https://tts.example), which can't be had here. It
 * listens on 127.0.0.1:443 with the self-signed key in stubs/server.p12 (stubs/hosts points
 * tts.example here).
 * <ul>
 * <li>POST /tts/narrate takes the form that NarratorMediaClient sends, builds the sentence a
 * listener hears and answers it as MP3, spoken by espeak-ng and encoded by lame.</li>
 * <li>GET /email/settings?domain=D answers EmailVotgLookup with the mail settings of a domain from
 * its provider table (stubs/email-providers.properties, plus what addProvider adds), 404 for an
 * unknown one.</li>
 * </ul>
 * Every request needs an Authorization header (401 without). The answered narrations are kept so
 * that a caller can read what was narrated.
 */
public class NarrationServer {

	/** One answered narration: the posted form, the sentence spoken and the MP3 sent back. */
	public static class Narration {
		public final Map<String, String> form;
		public final String sentence;
		public final byte[] mp3;

		Narration(Map<String, String> form, String sentence, byte[] mp3) {
			this.form = form;
			this.sentence = sentence;
			this.mp3 = mp3;
		}
	}

	public static final List<Narration> narrations = Collections.synchronizedList(new ArrayList<Narration>());
	private static final Properties providers = new Properties();
	private static HttpsServer server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		try (InputStream table = new FileInputStream("stubs/email-providers.properties")) {
			providers.load(table);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/server.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/tts/narrate", NarrationServer::narrate);
		server.createContext("/email/settings", NarrationServer::emailSettings);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Adds a domain's settings: protocol, server, port, ssl, smtpHost, smtpPort, smtpProtocol. */
	public static void addProvider(String domain, String... settings) {
		String[] keys = { "protocol", "server", "port", "ssl", "smtpHost", "smtpPort", "smtpProtocol" };
		for (int i = 0; i < keys.length; i++) {
			providers.setProperty(domain + "." + keys[i], settings[i]);
		}
	}

	private static void narrate(HttpExchange exchange) throws java.io.IOException {
		try {
			if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
				answer(exchange, 401, "text/plain", "no authorization".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String sentence = sentence(form);
			if (sentence.isEmpty()) {
				answer(exchange, 400, "text/plain", "nothing to say".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String language = form.getOrDefault("userLanguage", "en");
			byte[] mp3 = speak(sentence, language);
			narrations.add(new Narration(form, sentence, mp3));
			answer(exchange, 200, "audio/mpeg", mp3);
		} catch (Exception e) {
			e.printStackTrace();
			answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * A text message names its sender then reads its body; an e-mail says the sender, the subject
	 * and the body as its three flags allow; an announcement is its body.
	 */
	static String sentence(Map<String, String> form) {
		String type = form.getOrDefault("type", "");
		List<String> parts = new ArrayList<String>();
		if (type.startsWith("TXT")) {
			parts.add("Message from " + form.getOrDefault("senderAlias", ""));
			parts.add(form.getOrDefault("body", ""));
		} else if (type.equals("EMAIL")) {
			if (flag(form, "emailPlaySender")) {
				parts.add("E-mail from " + form.getOrDefault("senderAlias", ""));
			}
			if (flag(form, "emailPlaySubject")) {
				parts.add("Subject: " + form.getOrDefault("subject", ""));
			}
			if (flag(form, "emailPlayBody")) {
				parts.add(form.getOrDefault("body", ""));
			}
		} else {
			parts.add(form.getOrDefault("body", ""));
		}
		parts.removeIf(part -> part.trim().isEmpty());
		return String.join(". ", parts).trim();
	}

	private static boolean flag(Map<String, String> form, String name) {
		return !"false".equals(form.get(name));
	}

	private static byte[] speak(String sentence, String language) throws Exception {
		List<Process> pipeline = ProcessBuilder.startPipeline(List.of(
				new ProcessBuilder("espeak-ng", "-v", language, "--stdout", sentence),
				new ProcessBuilder("lame", "--quiet", "-b", "32", "-m", "m", "-", "-")));
		byte[] mp3 = pipeline.get(1).getInputStream().readAllBytes();
		for (Process p : pipeline) {
			if (p.waitFor() != 0) {
				throw new IllegalStateException("speech failed for language " + language);
			}
		}
		return mp3;
	}

	private static void emailSettings(HttpExchange exchange) throws java.io.IOException {
		if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
			answer(exchange, 401, "text/plain", "no authorization".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String domain = parseForm(exchange.getRequestURI().getRawQuery()).getOrDefault("domain", "");
		if (providers.getProperty(domain + ".server") == null) {
			answer(exchange, 404, "text/plain", ("unknown domain " + domain).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StringBuilder settings = new StringBuilder();
		for (String key : new String[] { "protocol", "server", "port", "ssl", "smtpHost", "smtpPort", "smtpProtocol" }) {
			settings.append(key).append('=').append(providers.getProperty(domain + "." + key, "")).append('\n');
		}
		answer(exchange, 200, "text/plain", settings.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
