/*
 * Turns on sms_auto_reply_pref and sends two texts. The shadow SmsManager shows that each sender
 * gets one reply: the smsresponse string while no custom text is stored, then the sms_custon_reply
 * value once it is set. Clearing the last-sent params after each check lets the next wait detect a
 * fresh send instead of the old one.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import stubs.Host;
import stubs.NarrationServer;

/** Job 6: the sender of a text that was read gets one SMS reply, the custom text or the default. */
@RunWith(RobolectricTestRunner.class)
public class SmsAutoReplyTest {

	@Test
	public void senderGetsDefaultThenCustomReply() throws Exception {
		App app = App.launch(true);
		App.prefs().edit().putBoolean("sms_auto_reply_pref", true).commit();
		app.switchOn();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		Host.receiveSms("+15550102000", "Are you coming?");
		// The reply is sent off the test thread, so it is awaited. The narration count then
		// confirms that the text was read exactly once.
		Host.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals(1, NarrationServer.narrations.size());
		assertEquals("+15550102000", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(app.main.getString(R.string.smsresponse), sms.getLastSentTextMessageParams().getText());
		sms.clearLastSentTextMessageParams();

		App.prefs().edit().putString("sms_custon_reply", "Back at five.").commit();
		Host.receiveSms("5550003", "Call me");
		Host.waitFor(() -> sms.getLastSentTextMessageParams() != null);
		assertEquals("5550003", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("Back at five.", sms.getLastSentTextMessageParams().getText());
		sms.clearLastSentTextMessageParams();
		// After the params were cleared, reaching IDLE with no new send shows the second text drew
		// only one reply.
		Host.waitFor(() -> app.application().getState() == MainApplication.AppState.IDLE);
		assertNull(sms.getLastSentTextMessageParams());
	}
}
