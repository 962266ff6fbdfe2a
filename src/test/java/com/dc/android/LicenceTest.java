/*
 * Drives the first-start licence dialog across three launches that share stored preferences.
 * Refusing finishes both screens and stores the "eula" flag as false. Accepting stores it as true,
 * switches the app on and raises the e-mail setup prompt. A later launch with true shows no
 * dialog. Each App.answer acts on whichever dialog is open, so the order of answers must follow
 * the order in which the dialogs appear.
 */
package com.dc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.dc.android.MainApplication.AppButtonStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Host;

/** Job 2: the licence on the first start. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	@Test
	public void exitRefusesThenAcceptSwitchesOnAndOffersEmailSetup() throws Exception {
		App first = App.launch(false);
		assertTrue(Host.screenText(first.tabs).contains("Licence agreement"));
		// The negative button is Exit, so both the main activity and the tab activity must be
		// finishing.
		App.answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.main.isFinishing());
		assertTrue(first.tabs.isFinishing());
		assertFalse(App.prefs().getBoolean("eula", true));

		App second = App.launch(false);
		assertTrue(Host.screenText(second.tabs).contains("Licence agreement"));
		App.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(App.prefs().getBoolean("eula", false));
		// Switching on completes off the test thread, so the status is awaited rather than
		// asserted.
		Host.waitFor(() -> second.application().getOnOffButtonStatus() == AppButtonStatus.ACTIVE);
		assertFalse(second.main.isFinishing());
		// The screen text lists the open dialog after a "[dialog]" marker; the prompt's message is
		// the second line of that section.
		assertEquals(second.main.getString(R.string.emailSetupPrompt), Host.screenText(second.tabs).split("\\[dialog\\]\n")[1].split("\n")[1]);

		// Declining setup opens a second dialog with the emailSetupSkipOnlySMS message, and
		// confirming it leaves no dialog open.
		App.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(second.main.getString(R.string.emailSetupSkipOnlySMS),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		App.answer(DialogInterface.BUTTON_POSITIVE);
		assertNull(App.dialog());

		App third = App.launch(true);
		assertFalse(Host.screenText(third.tabs).contains("[dialog]"));
	}
}
