package com.dc.android;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.Contacts;
import stubs.Host;
import stubs.NarrationServer;

/**
 * Starts the app under Robolectric as a phone's launcher would, with the host's parts in place (the
 * narration stand-in, a contacts database, media playback), runs the services it starts, then
 * prints what the screen shows and saves a picture of it as target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		NarrationServer.start();
		Contacts.install();
		Host.playMedia();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainTabActivity screen = Robolectric.buildActivity(MainTabActivity.class, launcher).setup().get();
		Host.runStartedServices();
		System.out.println("=== the screen shows:\n" + Host.screenText(screen));
		File picture = new File("target/screen.png");
		Host.saveScreen(screen, picture);
		System.out.println("=== picture: " + picture.getAbsolutePath());
	}
}
