/*
 * Adds a mail account to an app that is switched on and reads the check countdown from the status
 * text. The countdown appears only once an account exists and starts above 250 seconds. Setting
 * email_freq to "2" brings it under 120. Check now narrates a delivered message well before the
 * countdown would have run out, and afterwards the countdown is back at 100 seconds or more.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Host;
import stubs.MailServers;
import stubs.NarrationServer;

/** Job 5: the countdown to the next check, and Check now. */
@RunWith(RobolectricTestRunner.class)
public class CheckNowTest {

	private static int secondsLeft(App app) {
		// The timetorefresh format is split at its %d. The two quoted parts then surround a digit
		// group, and -1 means the status currently shows some other text.
		String[] countdown = app.main.getString(R.string.timetorefresh).split("%d");
		Matcher m = Pattern.compile(Pattern.quote(countdown[0]) + "(\\d+)" + Pattern.quote(countdown[1])).matcher(Mail.status(app));
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	@Test
	public void countdownFollowsTheFrequencyAndCheckNowChecksAtOnce() throws Exception {
		MailServers.start();
		MailServers.providers.setUser("dot@gmail.com", "pw");
		App app = App.launch(true);
		app.switchOn();
		assertEquals(app.main.getString(R.string.readTextsOnly), Mail.status(app));
		assertFalse(app.view(R.id.check_now_button).isShown());

		Mail.store(app, Mail.gmail("dot@gmail.com", "pw"));
		Mail.awaitCheck(app);
		assertTrue(app.view(R.id.check_now_button).isShown());
		int left = secondsLeft(app);
		// Waiting for a lower value proves the countdown is ticking before its size is checked.
		Host.waitFor(() -> secondsLeft(app) < left);
		assertTrue(secondsLeft(app) > 250);

		App.prefs().edit().putString("email_freq", "2").commit();
		Host.waitFor(() -> secondsLeft(app) >= 0 && secondsLeft(app) < 120);

		Mail.deliver(MailServers.providers, "dot@gmail.com", "Fay <fay@other.test>", "Now", "now", Mail.HOUR);
		long tapped = SystemClock.uptimeMillis();
		int leftAtTap = secondsLeft(app);
		App.tap(app.view(R.id.check_now_button));
		Host.waitFor(() -> NarrationServer.narrations.size() == 1);
		// read well before the countdown would have come to the check
		assertTrue(SystemClock.uptimeMillis() - tapped < (leftAtTap - 10) * 1000L);
		// A countdown of 100 seconds or more after the manual check shows that the timer was
		// restarted.
		Host.waitFor(() -> secondsLeft(app) >= 100);
	}
}
