/*
 * Builds and sends one plain-text message over SMTP with JavaMail, from credentials, addresses,
 * subject, body and connection options that callers set through the accessors before calling send.
 * The constructor registers content handlers in the process-wide default activation command map.
 * send turns the current fields into Session properties and checks that the required ones are
 * filled. It then builds the message from any parts already in _multipart plus a text part for the
 * body, connects with _user and _pass, and removes the text part again. The instance is also the
 * Session's Authenticator and answers with the same credentials.
 */
package com.dc.android.email;

import android.util.Log;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * @brief Wrapper class for JavaMail API
 */
public class MailWrapper extends Authenticator {
    
    /**
     * Used both by transport.connect and by getPasswordAuthentication; send refuses to run while
     * either is empty.
     */
    private String _user;
    private String _pass;
    /**
     * Single recipient; unlike the other strings it starts as null, and send requires it to be
     * non-null.
     */
    private String _to;
    private EmailAccount _account = null;
    private String _from;

    /**
     * Empty until set_host is called; _setProperties passes it on as mail.smtp.host.
     */
    private String _host = "";

    /**
     * Written to both mail.smtp.port and mail.smtp.socketFactory.port, so the plain and the SSL
     * socket use the same port.
     */
    private String _port = "465";
    private String _sport = "465";

    private String _subject = "";
    private String _body = "" ;

    private boolean _debuggable = false;
    private boolean _auth = true;
    private boolean _ssl = false;

    /**
     * Live container that callers may fill through get_multipart; send appends the body text as
     * the last part and takes it out again afterwards.
     */
    private Multipart _multipart = new MimeMultipart();
    
   public MailWrapper() {
      _user = "";
      _pass = "";
      _from = "";
      // The cast assumes the default map is a MailcapCommandMap; because the default map is
      // global, every new instance registers these handlers again.
      MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
      mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
      mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
      mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
      mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
      mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
      CommandMap.setDefaultCommandMap(mc);
   }
   
   /**
    * Only user and password come from the account; the sender address must still be given with
    * set_from.
    */
   public MailWrapper(EmailAccount account) {
     this();
	 _user = account.getEmail();
	 _pass = account.getPassword();
	 _account = account;
   }
   
   /**
    * Returns false without contacting the server when the user, password, sender, subject or body
    * is empty or the recipient is null; otherwise returns true after the message is sent, or
    * rethrows the failure.
    */
   public boolean send() throws Exception {
      boolean result = true;
	  Properties props = _setProperties();
      
	  if(!_user.equals("") && !_pass.equals("") && _to != null &&
		 !_from.equals("") && !_subject.equals("") && !_body.equals("")) {
		  
		  Session session = Session.getInstance(props, this);
		  MimeMessage msg = new MimeMessage(session);
		  
		  msg.setFrom(new InternetAddress(_from));
		  
		  // The address goes only to sendMessage as the delivery recipient; no recipient header is
		  // set on msg.
		  InternetAddress[] addressTo = { new InternetAddress(_to) }; 
		 
		  msg.setSubject(_subject);
		  msg.setSentDate(new Date());

		  BodyPart messageBodyPart = new MimeBodyPart(); 
		  messageBodyPart.setText(_body); 
		  // Parts already placed in _multipart go first. The text part is taken out again once
		  // the message has gone, so a later send carries its body once.
		  _multipart.addBodyPart(messageBodyPart);
		 
		  msg.setContent(_multipart);
		  Transport transport = null;
		  try {
		      Log.i("DC", "Sending...");
			  transport = session.getTransport("smtp");
			  transport.connect(_user, _pass);
			  transport.sendMessage(msg, addressTo);
			  Log.i("DC", "Email sent!");
		  } catch(Exception e) {
			  Log.e("DC", "Email error!", e);
			  // Logged and rethrown so the caller sees the failure; the finally block still runs
			  // first.
			  throw e;
		  } finally {
			  // Close only if getTransport succeeded; removing the text part here restores
			  // _multipart whether or not sending worked.
			  if (transport != null) transport.close();
			  _multipart.removeBodyPart(messageBodyPart);
		  }
	  } else {
      
		  Log.i("DC", "Sending... CANCELED");
		  result = false;
	  }
	  
      return result;
   }
   
   @Override
   public PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(_user, _pass);
   }

   /**
    * Built fresh on every send, so changes made through the setters apply to the next message.
    * STARTTLS is always enabled; with _ssl the connection is SSL from the start. Fallback false
    * stops a retry on a plain socket, and both timeouts are 30000 ms, that is 30 s.
    */
   private Properties _setProperties() {
      Properties props = new Properties();
      String protocol = "mail.smtp";
      
      if( _ssl ) {
    	  props.put(protocol + ".socketFactory.class", "javax.net.ssl.SSLSocketFactory");
      }
      
      props.put(protocol + ".starttls.enable", "true");
      props.put(protocol + ".host", _host);
      props.put(protocol + ".connectiontimeout", "30000");
      props.put("mail.smtp.timeout", "30000");
      
      if(_debuggable) {
         props.put("mail.debug", "true");
      }
      
      if(_auth) {
         props.put("mail.smtp.auth", "true");
      }
      
      
      props.put(protocol + ".port", _port);
      props.put(protocol + ".socketFactory.port", _port);
      props.put(protocol + ".socketFactory.fallback", "false");
      
      return props;
   }

   public String get_user() {
	return _user;
   }

   public void set_user(String user) {
	this._user = user;
   }

   public String get_pass() {
	return _pass;
   }

   public void set_pass(String pass) {
	this._pass = pass;
   }

   public String get_to() {
	return _to;
   }

   public void set_to(String to) {
	this._to = to;
   }

   public String get_from() {
	return _from;
   }

   public void set_from(String from) {
	this._from = from;
   }

   public String get_port() {
	return _port;
   }

   public void set_port(String port) {
	this._port = port;
   }

   public String get_sport() {
	return _sport;
   }

   public void set_sport(String sport) {
	this._sport = sport;
   }

   public String get_host() {
	return _host;
   }

   public void set_host(String host) {
	this._host = host;
   }

   public String get_subject() {
	return _subject;
   }

   public void set_subject(String subject) {
	this._subject = subject;
   }

   public String get_body() {
	return _body;
   }

   public void set_body(String body) {
	this._body = body;
   }

   public boolean is_auth() {
	return _auth;
   }

   public void set_auth(boolean auth) {
	this._auth = auth;
   }

   public void set_ssl(boolean ssl) {
	this._ssl = ssl;
   }

   public boolean is_debuggable() {
	return _debuggable;
   }

   public void set_debuggable(boolean debuggable) {
	this._debuggable = debuggable;
   }

   /**
    * Returns the live object, so parts added to it go out with every later send until they are
    * removed.
    */
   public Multipart get_multipart() {
	return _multipart;
   }

   /**
    * send adds and removes its text part on whatever object is set here.
    */
   public void set_multipart(Multipart multipart) {
	   this._multipart = multipart;
   }
   
}
