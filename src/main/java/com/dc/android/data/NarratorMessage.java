/*
 * Holds one SMS or email message as plain fields: sender, reply address, subject, body, received
 * time and a string type label, plus an optional MailWrapper. The constructor turns an int type
 * into the label. Everything else is set and read through getters and setters, except the wrapper,
 * which only the constructor can set.
 */
package com.dc.android.data;

import com.dc.android.email.MailWrapper;

public class NarratorMessage
{
	public static final String EMAIL  = "EMAIL";
	public static final String TXT_DG = "TXT_DG";
	/**
	 * The constructor assigns only TXT_RD or EMAIL. Any other label, this one included, can only
	 * come through setType.
	 */
	public static final String TXT_RD = "TXT_RD";
	
	//Constants for email and sms messages for avoiding ambuguity
	public static final int TYPE_SMS = 1;
	public static final int TYPE_EMAIL = 2;
	
	private String subject;
	private String type;
	private String from;
	private String replyTo;
	/**
	 * Not set by the constructor, so it stays null until setRecievedOn is called.
	 */
	private String recievedOn;
	private String messageBody;

	/**
	 * Has no setter, so it is null unless a wrapper was passed to the constructor.
	 */
	private MailWrapper smtpMessage = null;
	
	/**
	 * Public and mutable. Nothing in this class sets it after it starts as false.
	 */
	public boolean replied = false;
	
	/*
	 * Constructor  
	 */
	public NarratorMessage(int typeIn, String from, String replyTo, String message, String subject, MailWrapper sMsg)
	{
		this.from = from;
		this.replyTo = replyTo;
		this.messageBody = message;
		this.subject=subject;
		smtpMessage = sMsg;
		// Only TYPE_SMS gives TXT_RD. TYPE_EMAIL, and any other int as well, gives EMAIL.
		if(typeIn == TYPE_SMS)
			type = TXT_RD;
		else
			type = EMAIL;
	}
	
	
	
	/*
	 * Getters and Setters
	 */
	
	public String getSubject() {
		return subject;
	}



	public void setSubject(String subject) {
		this.subject = subject;
	}



	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	public String getReplyTo() {
		return replyTo;
	}

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getRecievedOn() {
        return recievedOn;
    }

    public void setRecievedOn(String recievedOn) {
        this.recievedOn = recievedOn;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

	public MailWrapper getSMTPMessage() {
		return smtpMessage;
	}
	
	
	
}
