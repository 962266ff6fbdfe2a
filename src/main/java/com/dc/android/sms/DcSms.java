/*
 * Holds one incoming SMS as a sender address and a body; the body is mutable so that SMSReceiver
 * can append later parts from the same sender.
 */
package com.dc.android.sms;

public class DcSms {
	private String originatingAddress;
	private String messageBody;

	public DcSms(String originatingAddress, String messageBody) {
		this.originatingAddress = originatingAddress;
		this.messageBody = messageBody;
	}

	public String getOriginatingAddress() {
		return originatingAddress;
	}

	public void setOriginatingAddress(String originatingAddress) {
		this.originatingAddress = originatingAddress;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) {
		this.messageBody = messageBody;
	}
}
