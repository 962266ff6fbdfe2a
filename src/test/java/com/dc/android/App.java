package com.dc.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

import stubs.Contacts;
import stubs.Host;
import stubs.NarrationServer;

/** The app as a user meets it: launched from the launcher, with the host's parts in place. */
public class App {
	public final MainTabActivity tabs;
	public final MainActivity main;
	public final Host.Screens screens;
	public final ActivityController<MainTabActivity> launched;

	private App(ActivityController<MainTabActivity> tabs) {
		this.launched = tabs;
		this.tabs = tabs.get();
		this.main = (MainActivity) this.tabs.getLocalActivityManager().getActivity("Main");
		this.screens = new Host.Screens(tabs);
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the host's parts and the app; licenceAccepted as if an earlier start had accepted it. */
	public static App launch(boolean licenceAccepted) throws Exception {
		Contacts.install();
		Host.playMedia();
		NarrationServer.start();
		NarrationServer.narrations.clear();
		prefs().edit().putBoolean("eula", licenceAccepted).commit();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		App app = new App(Robolectric.buildActivity(MainTabActivity.class, launcher).setup());
		Host.runStartedServices();
		return app;
	}

	/** A user's tap: only on a view that shows and is enabled. */
	public static void tap(View view) throws Exception {
		assertTrue("shown", view.isShown());
		assertTrue("enabled", view.isEnabled());
		view.performClick();
		Host.runStartedServices();
	}

	/** Taps a tab (0 Main, 1 Settings, 2 Email) and returns its activity. */
	public Activity tab(int index) throws Exception {
		tap(tabs.getTabWidget().getChildTabViewAt(index));
		return tabs.getLocalActivityManager().getActivity(tabs.getTabHost().getCurrentTabTag());
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The dialog that shows now, or null. */
	public static AlertDialog dialog() {
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Taps a button of the dialog that shows: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
	public static void answer(int button) throws Exception {
		tap(dialog().getButton(button));
		ShadowLooper.idleMainLooper();
	}

	public View view(int id) {
		return main.findViewById(id);
	}

	public MainApplication application() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	public void switchOn() throws Exception {
		tap(view(R.id.on_button));
		Host.waitFor(() -> application().getOnOffButtonStatus() == MainApplication.AppButtonStatus.ACTIVE);
	}
}
