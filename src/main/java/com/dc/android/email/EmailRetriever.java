package com.dc.android.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dc.android.MainApplication;
import com.dc.android.R;
import com.dc.android.data.NarratorMessage;
import com.dc.android.media.NarratorMessageProcessor;
import com.dc.android.util.DBHelper;
import com.dc.android.util.SHA1;
import com.dc.android.util.SimpleCrypto;
import com.sun.mail.pop3.POP3Folder;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Checks every stored account over POP or IMAP and hands new messages to the
 * NarratorMessageProcessor.
 */
public class EmailRetriever
{
    private MainApplication mContext;
	public static final int MAX_MSG_POP = 10;  // max messages to download from Mail server
	public static final int INITIAL_MSG_POP = 50;
	public static final int MAX_MSG_DATABASE = 200;  // max messages to keep in database
	
	public static final LinkedList<NarratorMessage> EmailQueue = new LinkedList<NarratorMessage>();

	
	public AtomicBoolean stopRequested = new AtomicBoolean(false);  // has signal to stop been received?

	public static Date lastDate = null;
	private DBHelper myDBHelper = null;
	private SQLiteDatabase myDB = null;
	private static String[] accountsColumns = { "EMAIL",
			"PASSWORD",
			"PROTOCOL",
			"HOST",
			"PORT",
			"SSL",
			"SMTPHOST",
			"SMTPPORT",
			"SMTP_PROTOCOL"};

	private static String[] popColumns = { "DATE",
			"SUBJECT",
			"SENDER",
			"UID"};

	public static AtomicBoolean playingQueue = new AtomicBoolean(false);
	
	private NarratorMessageProcessor narratorMessageProcessor;
	public EmailRetriever(MainApplication context, NarratorMessageProcessor msgProcessor)
	{
		this.narratorMessageProcessor = msgProcessor;
		mContext = context;
	}
	
	
	/**
	 * Returns the number of messages handed to the processor, or 0 on any exception.
	 */
	public int sourceEmails()
	{
		int counter = 0;
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor prefEdit = prefs.edit();
			boolean isON = prefs.getBoolean("on_off_pref", false);
			boolean readEmail = prefs.getBoolean("read_email_pref", true);
			// Nothing is checked unless the app is switched on and email reading is enabled.
			if (!isON || !readEmail) return counter;
			
			myDBHelper = new DBHelper(mContext);
			myDB = myDBHelper.getReadableDatabase();
			Cursor dbResults = myDB.query("accounts", // use the accounts table
					accountsColumns, // columns to return
					null, // columns for the WHERE clause
					null, // values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null,
					null);
			int emailColumn =         dbResults.getColumnIndex("EMAIL");
			int passColumn =          dbResults.getColumnIndex("PASSWORD");
			int protoColumn =         dbResults.getColumnIndex("PROTOCOL");
			int hostColumn =          dbResults.getColumnIndex("HOST");
			int portColumn =          dbResults.getColumnIndex("PORT");
			int sslColumn =           dbResults.getColumnIndex("SSL");
			int smtpColumn =  dbResults.getColumnIndex("SMTPHOST");
			int smtpPortColumn =  dbResults.getColumnIndex("SMTPPORT");
			int smtpProtocolColumn = dbResults.getColumnIndex("SMTP_PROTOCOL");

			Log.i("DC", "Email Accounts to check: " + dbResults.getCount());

			// query and store the decrypted login details
			String seed = prefs.getString("seedM", null);
			// Account email and password are stored encrypted with this seed; without it nothing
			// can be decrypted, so no account is checked.
			if (seed == null)
			{
				dbResults.close();
				Toast.makeText(mContext, "Failed to setup email account" +
						" (Reason: Failed to create secure storage)", Toast.LENGTH_LONG).show();
				return counter;
			}

			// stopRequested is checked before each account and again after decrypting it;
			// sourceEmail also returns early on it.
			while (dbResults.moveToNext() && (!stopRequested.get()))
			{
				EmailAccount ea = new EmailAccount();
				ea.setEmail(SimpleCrypto.decrypt(seed, dbResults.getString(emailColumn)));
				ea.setPassword(SimpleCrypto.decrypt(seed, dbResults.getString(passColumn)));
				ea.setProtocol(dbResults.getString(protoColumn));						
				ea.setServer(dbResults.getString(hostColumn));
				ea.setPort(dbResults.getString(portColumn));
				ea.setSsl(dbResults.getString(sslColumn));						
				ea.setSmtpHost(dbResults.getString(smtpColumn));
				ea.setSmtpPort(dbResults.getString(smtpPortColumn));
				ea.setSmtProtocol(dbResults.getString(smtpProtocolColumn));
				if (stopRequested.get()) break;
				try {
					sourceEmail(ea);
				}
				catch (MessagingException e)
				{
					Log.e("DC", "MessagingException", e);
				}
				catch (IOException e)
				{
					Log.e("DC", "IOException", e);
				}
			}
			// hand everything on the download queue over to the message processor
			while (!EmailQueue.isEmpty())
			{
				narratorMessageProcessor.add(EmailQueue.poll());
				counter++;
			}
			if (dbResults != null)
			{
				dbResults.close();
			}
			// The session flag is cleared only after a pass that was not stopped, so a stopped
			// pass is repeated as a new session and still plays nothing.
			if (!stopRequested.get())
			{
				// we have finished looking for messages, so turn off the
				// new_source_session flag.
				prefEdit.putBoolean("new_source_session", false);
				prefEdit.commit();
			}
		}
		catch (Exception e) {
			Log.e("DC", "Exception", e);
			return 0;
		}
		finally
		{
			if (myDBHelper != null) myDBHelper.close();
			if (myDB != null) myDB.close();
		}
		return counter;
	}
	
	/**
	 * Checks one account's INBOX. Records POP messages in the pop table and adds playable ones to
	 * EmailQueue. Errors are logged, not thrown.
	 */
	private void sourceEmail(EmailAccount acctDetails) throws MessagingException, IOException
	{
		// check to see if this is a POP3 account. If so, we need to only download
		// the first few messages, and just make sure no new ones are added on the server.
		
		SharedPreferences pubPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor prefEdit = pubPrefs.edit();
		
		boolean bottomUp = false;
		boolean newSourceSession = pubPrefs.getBoolean("new_source_session", false);

		// keep track of this first download, so as not to say all of the old emails.
		boolean firstSource = false;
		
		Store store = null;
		try
		{
			String protocol = acctDetails.getProtocol();
			String host = acctDetails.getServer();
			String accountEmail = acctDetails.getEmail();
			String password = acctDetails.getPassword();

			boolean isPop = false;
			if (protocol.equalsIgnoreCase("pop") || protocol.equalsIgnoreCase("pop3") ||
					protocol.equalsIgnoreCase("pop3s")) 
				isPop = true;
			
			// check for the last date made the an email was downloaded for this account
			long lastDate = pubPrefs.getLong(accountEmail + "_lastDate", 0);
			
			// build the connection properties for this account
			Properties props = EmailSetupTasks.getProperties(acctDetails);

			
			// start a mail session
			Session session = Session.getInstance(props);
			store = session.getStore(protocol);
			store.connect(host, accountEmail, password);
			Log.i("DC", "Connected to email server: " + accountEmail);
			
			if (stopRequested.get())
			{
				return;
			}
			// open a mail folder
			Folder inbox = store.getFolder("INBOX");
			if (inbox == null)
			{
				Log.i("DC", "No INBOX");
			}
			if (isPop)
			{
				inbox.open(inbox.READ_ONLY);     // open the folder with read only access
			}
			else
			{
				inbox.open(inbox.READ_ONLY);  // open the folder with read only access
			}
			if (stopRequested.get()) return;
	    	Log.d("MSG", "MSG lastDate:" + lastDate );
			// check if this account is being sourced for the first time;
	    	// checking for specifically this account allows subsequently added email accounts
	    	// to still be considered "first source"
			boolean newSourceNewAccount = pubPrefs.getBoolean(accountEmail + "new_source_newaccount", false);
			if (newSourceNewAccount)
			{
				// if we are the first source, and this is the first time this account
				// has been checked, we don't want to read any emails.
				firstSource = true;
				prefEdit.putBoolean(accountEmail + "first_source", firstSource);
				prefEdit.commit();
			}
			// get the number of unread messages
			Log.i("DC", "Number of unread messages " + inbox.getUnreadMessageCount());

			// get the newest messages in the folder
			// (this assumes new messages would be at the end of the array.)
	        
			// get all of the messages
			Message[] messages = inbox.getMessages();
			Log.i("DC", "Number of messages " + messages.length);          

			int newMsgCount = 0;
			int maxNewMsg = inbox.getUnreadMessageCount();  // download up to the number of unread messages
			POP3Folder pf = null;  // needed to get a unique ID from POP accounts
			// Only POP folders give bottom-up order and server UIDs; for IMAP pf stays null and
			// nothing is written to the pop table.
			if ((inbox instanceof POP3Folder))
			{
				pf=(POP3Folder)inbox;				
				// in POP, download messages top-down or bottom up?
				bottomUp = pubPrefs.getBoolean(accountEmail + "_order", false);
			}

			
	        // only check the last MAX_MSG_POP items; the most recent messages
			// are at the end of the array.
			int cycleNum;
			// cycleNum is the message count when below MAX_MSG_POP, otherwise 10. For the first
			// source of a POP account it is the count capped at INITIAL_MSG_POP, so 30 messages
			// give 30 and 80 give 50.
			if (messages.length < MAX_MSG_POP) 
				cycleNum = messages.length;  // prevents array index out of bounds in case less than 10 emails on server.
			else
			{
				// Determine how many messages to download.
				// normally grab, at most MAX_MSG_POP
				// but when we are adding a POP account for the first time, get all messages up to a max of INITIAL_MSG_POP
				if (isPop && firstSource)
				{
					if (messages.length < INITIAL_MSG_POP)
					{
						cycleNum = messages.length;
					}
					else
					{
						cycleNum = INITIAL_MSG_POP;
					}
				}
				else cycleNum = MAX_MSG_POP;
			}
		    // if this is the user's very first source session to run, don't read any emails. Just load them into the database.
			boolean playMsg;
			if (newSourceNewAccount || newSourceSession)
			{
				playMsg = false;
			}
			else
			{
				playMsg = true;
			}
			boolean oldMsg = false;
			Long newestEmailDate = null;
			int bottomCounter = 0;		
			
			// Walks the last cycleNum indexes downward; with 80 messages and cycleNum 10, i runs
			// 79 to 70. In bottom-up mode i only counts the iterations, and the message actually
			// used is 0, then 1, then 2 and so on.
			for (int i = messages.length - 1; i > messages.length - (cycleNum + 1); i--)
			{
				if (stopRequested.get() == true) return;
						
				// Seen messages leave through continue before newMsgCount is incremented, so only
				// unseen messages count toward this limit, which comes from the unread count.
				if (newMsgCount > maxNewMsg)
				{
					break;
				}
				int currentMsg = 0;
				if (bottomUp)
				{
					currentMsg = bottomCounter;
					bottomCounter++;
				}
				else
				{
					currentMsg = i;
				}
				if (i >= 0)
				{
					// skip emails that have already been read/flagged as read
					if (messages[currentMsg].isSet(Flags.Flag.SEEN))
					{
						continue;
					}
				}
				try
				{
					// we can use email date information to determine if an email is new or old
					long messageDate = 0;
					try
					{
						Date sentDate = messages[currentMsg].getSentDate();
						if (sentDate != null) 
							messageDate = sentDate.getTime();						
					}
					catch (MessagingException me)
					{
						
					}
					// try to write the the POP UID of the message to the database.
					// This way we don't play the same POP messages over and over again.
					if (isPop && pf != null)
					{
						// if pf is not null, this means we are dealing with POP email account
						// that allows for unique UIDs for individual emails.
						
						String uid = pf.getUID(messages[currentMsg]);
						Log.d("DC", "Unique UID is:" + uid);
						
						if (uid == null)
						{
							// build a UID from the message recipients, subject and size
							// The fallback hash is built from recipients, subject and size, so two
							// messages matching on all three get the same UID.
							String tempString = Arrays.toString(messages[currentMsg].getAllRecipients());
							tempString += messages[currentMsg].getSubject();
							tempString += messages[currentMsg].getSize();
							uid = SHA1.encrypt(accountEmail + tempString);
						}
						else
						{
							// Prefixing the account email keeps equal server UIDs from two
							// accounts apart in the pop table.
							uid = SHA1.encrypt(accountEmail + uid);
						}
						
						// write this message into the database, if the UID is not already there.
						// A message without a subject is stored with an empty one.
						String subject = messages[currentMsg].getSubject() == null ? "" : URLEncoder.encode(messages[currentMsg].getSubject(), "utf-8");
						String from = URLEncoder.encode(messages[currentMsg].getFrom()[0].toString(), "utf-8");			
						// Writes through myDB, which sourceEmails opens, so this method only works
						// inside that call while the database is still open.
						myDB.execSQL("INSERT INTO pop (SENDER" +
								",SUBJECT,DATE,UID" +
								") VALUES ('" + from + "'," + "'" + subject + "'," + "'" + messageDate + "'," + "'" + uid + "');");
						Log.i("DC", "Checking email inbox message number:" + currentMsg);
						Log.i("DC", "SentDate : " + messages[currentMsg].getSentDate());
						Log.i("DC", "From : " + messages[currentMsg].getFrom()[0]);
						Log.i("DC", "Subject : " + messages[currentMsg].getSubject());
					}
					// compare this email with the newest date stored for this account
					if (lastDate >= 0 && messageDate > 0)
					{
						// oldMsg is not reset per message, so a message without a sent date
						// (messageDate 0) keeps the previous verdict here.
						Log.d("DC", "Comparing LastDate: " + lastDate + " and current message date: " + messageDate);
						if (lastDate < messageDate)
						{
							// if the lastDate is less than the current message date, then this is a newer message than the stored one
							oldMsg = false;
						}
						else
						{
							oldMsg = true;
						}
					}
					// check if this email is new - i.e. if it is later than all of those which we have already added.
					if (newestEmailDate == null)
					{
						// The first processed message always sets the stored date, even when it is
						// older than the stored one; later messages only raise it. Comparisons in
						// this pass still use the lastDate read before the loop, so the new value
						// takes effect on the next run.
						newestEmailDate = messageDate;
						// save the date so we can use it to compare to future messages - since we might reboot etc
						prefEdit.putLong(accountEmail + "_lastDate", messageDate);
						prefEdit.commit();
					}
					else if (newestEmailDate < messageDate)
					{
						// new email than all so far
						try
						{						
							Log.i("DC", "Current message is the newest:" + messageDate);						
							prefEdit.putLong(accountEmail + "_lastDate", messageDate);
							prefEdit.commit();
							newestEmailDate = messageDate;
						}
						catch(Exception e)
						{
							Log.e("DC", "Failed to save the date", e);
						}
					}
					else if (newestEmailDate >= messageDate)
					{
						if (newestEmailDate >= messageDate)
						{
							Log.d("DC", "Not the most recent message!");
						}
					}
					// A message is queued only if it is newer than the stored date, the account is
					// not on its first source, and neither new-source flag was set at the start.
					if (!oldMsg && !firstSource)
					{
						if (playMsg)
						{
							MailWrapper smtpMessage = SMTPSetter((MimeMessage) messages[currentMsg], acctDetails);

							NarratorMessage newMessage = getNarratorMessage(messages[currentMsg], smtpMessage);
							if (newMessage!=null  && !newSourceSession)
							{
								EmailQueue.add(newMessage);
							}
						}
					}
					else
					{
						Log.d("DC", "Will not play the message!");
					}
				}
				catch (SQLiteException e)
				{
					// the message could not be written, its UID is already stored
					Log.w("DC", "Email Already in DB");
					// Once one UID is found already stored, playMsg stays false for every later
					// message of this account in this pass.
					playMsg = false;
				}
				catch (MessagingException e)
				{
					Log.w("DC", "Connection Error!");
				}
				newMsgCount++;
			}
			// close the folder and store objects			
			if (inbox != null )
			{
				if (!isPop)
				{
					// IMAP folders close with expunge and the store is closed; a POP folder is
					// closed without expunge, and its store in the finally below.
					inbox.close(true);
					store.close();
				}
				else
				{
					inbox.close(false);
				}
			}
			
		// Reached only when the loop runs to the end; a stop request or an exception skips it, so
		// the account keeps its first-source flags for the next pass.
		firstSource = false;
		prefEdit.putBoolean(accountEmail + "first_source", firstSource);
		prefEdit.putBoolean(accountEmail + "new_source_newaccount", firstSource);
		prefEdit.commit();
		}
		catch(NoSuchProviderException e)
        {
        	Log.e("DC", "invalid provider name", e);
		}
        catch (MessagingException me)
        {
    		Log.e("DC", "messaging exception", me);
        }
		catch (SQLiteException e)
		{
			Log.e("DC", "SQL EXCEPTION", e);
		}
		catch (Exception e)
		{
			Log.e("DC", "Unknown Exception ", e);
		}
		finally
		{
			// also after a stop request or an error
			if (store != null && store.isConnected()) store.close();
		}

	}
	
	/**
	 *  Grab a valid NarratorMessage from an email, parsing a single IMAP Message
	 * @param myEmail - an IMAP Message from the IMAP stream
	 * @param stmpMessage - an associated SMTP (send) message/handler
	 * @return - a valid NarratorMessage object
	 */
	private NarratorMessage getNarratorMessage(Message myEmail, MailWrapper stmpMessage)
	{
		// save this information in a propriety class
		String replyToStr = "";
		String senderAlias = "";
		String emailBody = "";
		String subject = "";
		try
		{
			replyToStr = myEmail.getFrom()[0].toString();
			senderAlias = null;
			if (myEmail.getFrom()[0] != null)
			{
				InternetAddress address = (InternetAddress) myEmail.getFrom()[0];
				senderAlias = address.getPersonal();
				// The display name falls back to the full address text when the personal name is
				// missing or blank.
				if (senderAlias == null || senderAlias.trim().length() <= 0)
				{
					senderAlias = replyToStr;
				}
			}
			else
			{
				senderAlias = replyToStr;
			}
			subject = myEmail.getSubject();

			// get the body of the email
			if (myEmail.getContentType() != null && myEmail.getContentType().toLowerCase().indexOf("text/")>=0)
			{
				// this is text content
				emailBody = "" + myEmail.getContent();
			}
			else
			{
			    emailBody = getBodyText(myEmail);
			}
			// A null or blank body, including a null from getBodyText, is replaced by the
			// emptyEmailBody string.
			if (emailBody == null || emailBody.trim().length() <= 0)
			{
				emailBody = mContext.getString(R.string.emptyEmailBody);
			}
			
			
			if (emailBody == null)
			{
				Log.d("MSG", "getNarratorMessage  emailBody = null!");
			}
			else
			{
				Log.d("MSG", "getNarratorMessage  emailBody.length: " + emailBody.trim().length() );
			}
			
		}
		catch (Exception e) {
			// On failure the fields keep whatever was read so far, and a message is still
			// returned, never null.
			Log.d("MSG", "Exception while creating NarratorMessage!");
		}

		NarratorMessage narratorMessage = new NarratorMessage(NarratorMessage.TYPE_EMAIL,
				senderAlias, replyToStr,
				emailBody, subject, stmpMessage);
		return narratorMessage;
	}

	private  MailWrapper SMTPSetter(MimeMessage myEmail, EmailAccount acctDetails)
	{
		String user = acctDetails.getEmail();  // Not necessarily the same as account name

		MailWrapper m = new MailWrapper(acctDetails);
		
		String subject = null;
		try {
			
			subject = myEmail.getSubject();
		} catch (MessagingException e2) {
			e2.printStackTrace();
		}
		if (subject == null) subject = "";
		
		try
		{
			m.set_subject(subject);
			
			// For a MimeMessage without a Reply-To header, JavaMail returns the From addresses
			// here.
			String replyTo = myEmail.getReplyTo()[0].toString();
			if (replyTo == null)
			{
				replyTo = myEmail.getFrom()[0].toString();
			}
			m.set_to(replyTo);
			m.set_from(user);
			m.set_ssl(true);
			
	        String smtpHost = acctDetails.getSmtpHost();
	        String smtpPrt = acctDetails.getSmtpPort();
	        String smtpProtocol = acctDetails.getSmtProtocol();
	        Log.d("DC", "smtpHost: " + smtpHost);
	        Log.d("DC", "smtpPort: " + smtpPrt);
	        
	        // SSL is kept only for the exact lowercase protocol "smtps".
	        if (!"smtps".equals(smtpProtocol))
	        {
	        	m.set_ssl(false);
	        }
	        
	        // An empty SMTP host or port yields a null wrapper, and getNarratorMessage still
	        // builds the message with it.
	        if (smtpHost.length() <=0 )
	        {
	        	m=null;
	        }
	        else if (smtpPrt.length() <= 0)
	        {
	        	m=null;
	        }
	        else
	        {
	            m.set_host(smtpHost.trim());
	            m.set_port(smtpPrt.trim());
	        }
		}
		catch (MessagingException e2) {
			Log.e("DC", "MessagingException", e2);
		}
		catch (Exception e2) 
		{
			Log.e("DC", "Exception", e2);
		}
		return m;
	}
	
	/*  Function: getBodyText
	 *  
	 *  Params: messagePart - A Mime object that is part of an IMAP message.
	 *  
	 *  Return: string of the payload text in the message (if multi-part,
	 *  return the first one)
	 */
	private String getBodyText(Part messagePart)
	{
		String theMsg = null;
		// We use this flag to determine if the email has an attachment - we need to be able to
		// inform the user of this (if there is one)
		boolean hasAttachment = false;
		
		try
		{
			// iterate over all of the Parts in the MimeMultipart
            MimeMultipart mm = (MimeMultipart) messagePart.getContent();

            for (int i = 0; i < mm.getCount(); i++) {
                MimeBodyPart part = (MimeBodyPart) mm.getBodyPart(i);
                Log.i("DC", "EmailRetriever.getBodyText   part: " + part.getClass().getName());
                if (part != null) {
                    Log.i("DC", "" + i + " is " + part.getContentType());
                    String fn = part.getFileName();

                    // Only parts at this level with a non-empty file name set the flag; nested
                    // levels add their own prefix through the recursive call.
                    if ((fn != null) && (fn.length() > 0)) {
                        hasAttachment = true;
                    }

                    // The first text found is the message; the parts after it are still looked
                    // at, since an attachment usually follows the text.
                    if (theMsg != null) {
                        continue;
                    }
                    if (part.isMimeType("text/*")) {
                        Log.i("DC", "" + i + " is considered text");
                        theMsg = mm.getBodyPart(i).getContent()
                                .toString();
                    }
                    // if we reach this point, the part is still a multi part, and we should continue to look for text content
                    else if (part.isMimeType("multipart/*")) {
                        theMsg = getBodyText(part);
                    }

                }
            }

		}
		catch (MessagingException e)
		{
			// theMsg will be null, or the last text that was read
			Log.e("DC", "MessagingException", e);
		}
		catch(Exception e)
		{
			Log.e("DC", "Exception", e);
		}
		Log.e("DC", "getBodyText  hasAttachment: " + hasAttachment);
		if (hasAttachment)
		{
			// then inform the user by preceding the email content with the info that it has an attachment
			String attachmentMsg = mContext.getResources().getString(R.string.emailHasAttachment);
			if (theMsg != null)
			{
				theMsg = attachmentMsg + " " + theMsg;
				Log.e("DC", "getBodyText  theMsg: " + theMsg);
			}
			else
			{
			  theMsg = attachmentMsg;
			}
		}
		return theMsg;
	}

/**
	 * this function delete the old messages from the POP database,
	 * in order to prevent the database from getting too big
	 * @param myContext - the application context
	 */
	public void cleanDB(Context myContext)
	{
		myDBHelper = new DBHelper(myContext);
		myDB = myDBHelper.getWritableDatabase();
		Cursor dbResults = null;
		
		try
		{
			dbResults = myDB.query("pop", // use the pop table
					popColumns, // columns to return
					null, // columns for the WHERE clause
					null, // values for the WHERE clause
					null, // don't group the rows
					null, // don't filter by row groups
					null,
					null);
			
			if (dbResults != null)
			{
				int numRowsDelete = 0;
				int counter = 0;
				Log.d("DC", "The number of rows in the database are:" + dbResults.getCount());
				// With 230 rows, 30 rows are deleted; at or below MAX_MSG_DATABASE nothing is
				// deleted.
				if (dbResults.getCount() > MAX_MSG_DATABASE) numRowsDelete = Math.abs(MAX_MSG_DATABASE - dbResults.getCount());
				// Rows come in the order they were written, so walking forward from the first
				// removes the oldest.
				while (dbResults.moveToNext() && counter < numRowsDelete)
				{
					// delete the row from the db
					String UID = dbResults.getString(dbResults.getColumnIndex("UID"));
					// Deleting by UID removes every row with that UID, so more rows than counted
					// can go.
					int rowsDeleted = myDB.delete("pop", "UID=?", new String[] { UID });					
					Log.d("DC", "The number of rows successfully deleted is:" + rowsDeleted);
					counter++;
				}
			}
		}
		catch (Exception e)
		{
			Log.e("DC", "Error cleaning DB", e);
		}
		finally
		{
			if (dbResults != null)
			{
				dbResults.close();
			}
			if (myDBHelper != null) myDBHelper.close();
			if (myDB != null) myDB.close();
			Log.d("DC", "finished cleaning up");
		}
	}
}
