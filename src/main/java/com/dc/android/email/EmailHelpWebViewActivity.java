/*
 * Shows a bundled HTML help page in a WebView, chosen by the int extra "POSITION" from the
 * starting intent. Values 0 to 4 pick a provider page, and a missing extra (read as -1) or any
 * other value gets the general page. Audio focus is held from onResume until onPause.
 */
package com.dc.android.email;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.dc.android.R;
import com.dc.android.util.AudioFocusManager;

public class EmailHelpWebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.email_help_layout);
		
		WebView webView = (WebView) findViewById(R.id.helpWebViewId);
		// If the layout has no such view, nothing loads and only an error is logged.
		if(webView != null)
		{
			// get the type index
			int typeIndex = getIntent().getIntExtra("POSITION", -1);
			
			Log.e("DC", "EmailHelpWebViewActivity.onCreate  typeIndex: " + typeIndex);
			
			// load html based on the provider type
			switch(typeIndex)
			{
			case 0: // gmail
				webView.loadUrl("file:///android_asset/Help_Gmail.html");
				break;
			case 1: // outlook
				webView.loadUrl("file:///android_asset/Help_Outlook.html");
				break;
			case 2: // yahoo
				webView.loadUrl("file:///android_asset/Help_Yahoo.html");
				break;
			case 3: // AOL
				webView.loadUrl("file:///android_asset/Help_AOL.html");
				break;		
			case 4: // other
				webView.loadUrl("file:///android_asset/Help_Others.html");
				break;
			// Covers the missing-extra default of -1 and any index above 4, and loads the same
			// page as case 4.
			default:
				webView.loadUrl("file:///android_asset/Help_Others.html");
				break;
  			}	
		}
		else
			Log.e("DC", "EmailHelpWebViewActivity.onCreate  webView = null!");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AudioFocusManager.getAudioFocus(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AudioFocusManager.releaseAudioFocus();
	} 
}
