package com.dc.android;

import android.content.DialogInterface;

import com.dc.android.email.EmailProviderListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: after the licence, Set up now opens the e-mail provider list. */
@RunWith(RobolectricTestRunner.class)
public class LicenceSetupNowTest {

	@Test
	public void setUpNowOpensTheProviderList() throws Exception {
		App app = App.launch(false);
		App.answer(DialogInterface.BUTTON_POSITIVE);
		App.answer(DialogInterface.BUTTON_POSITIVE);
		app.screens.open(EmailProviderListActivity.class);
	}
}
