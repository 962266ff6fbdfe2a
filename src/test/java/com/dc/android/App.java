package com.dc.android;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Contacts;
import stubs.Host;
import stubs.NarrationServer;

/** The app as a user meets it: launched from the launcher, with the host's parts in place. */
class App {
	final MainTabActivity tabs;
	final MainActivity main;

	private App(MainTabActivity tabs) {
		this.tabs = tabs;
		this.main = (MainActivity) tabs.getLocalActivityManager().getActivity("Main");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the host's parts and the app; licenceAccepted as if an earlier start had accepted it. */
	static App launch(boolean licenceAccepted) throws Exception {
		Contacts.install();
		Host.playMedia();
		NarrationServer.start();
		NarrationServer.narrations.clear();
		prefs().edit().putBoolean("eula", licenceAccepted).commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		App app = new App(Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get());
		Host.runStartedServices();
		return app;
	}

	/** A user's tap: only on a view that shows and is enabled. */
	static void tap(View view) throws Exception {
		assertTrue("shown", view.isShown());
		assertTrue("enabled", view.isEnabled());
		view.performClick();
		Host.runStartedServices();
	}

	View view(int id) {
		return main.findViewById(id);
	}

	MainApplication application() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	void switchOn() throws Exception {
		tap(view(R.id.on_button));
		Host.waitFor(() -> application().getOnOffButtonStatus() == MainApplication.AppButtonStatus.ACTIVE);
	}
}
