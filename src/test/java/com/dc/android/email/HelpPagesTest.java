/*
 * Checks that Need help on each provider's setup form loads that provider's help page from the
 * assets, and that the asset exists and holds an h2 heading.
 */
package com.dc.android.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.dc.android.App;
import com.dc.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Job 12: the setup form's Need help opens its provider's help page. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

	@Test
	public void eachProviderHasItsHelpPage() throws Exception {
		Forms forms = new Forms();
		// The order follows the provider list positions 0 to 4; Forms.OTHER is 4.
		String[] pages = { "Help_Gmail.html", "Help_Outlook.html", "Help_Yahoo.html", "Help_AOL.html", "Help_Others.html" };
		for (int provider = 0; provider < pages.length; provider++) {
			EmailSetupActivity form = forms.open(provider);
			App.tap(form.findViewById(R.id.needHelpButton));
			EmailHelpWebViewActivity help = forms.screens.open(EmailHelpWebViewActivity.class);
			String url = shadowOf((WebView) help.findViewById(R.id.helpWebViewId)).getLastLoadedUrl();
			assertEquals("file:///android_asset/" + pages[provider], url);
			// This also opens the asset itself, so a page that does not exist fails here.
			try (InputStream page = help.getAssets().open(pages[provider])) {
				assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>"));
			}
			help.finish();
			form.finish();
			// Closing both screens returns to the provider list, so that the next pass can click
			// it again.
			forms.screens.back();
		}
	}
}
