/*
 * A two-part text from a stored contact reaches the narration server as one TXT_RD request,
 * carrying the joined body and the contact name. The returned audio is saved as the lastMessage
 * file and played after the on sound. A number that no contact holds is named by its digits.
 */
package com.dc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc.android.media.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Map;

import stubs.Contacts;
import stubs.Host;
import stubs.NarrationServer;

/** Job 4: a text message is read aloud through the narration service. */
@RunWith(RobolectricTestRunner.class)
public class SmsReadTest {

	@Test
	public void twoPartTextFromContactIsReadOnceAndPlayed() throws Exception {
		App app = App.launch(true);
		Contacts.add("+1 555 010 2000", "Alice");
		app.switchOn();

		Host.receiveSms("+15550102000", "Running late, ", "see you at eight.");
		// Waiting until the player is STOPPED makes sure playback has finished before the stored
		// file and the play order are checked.
		Host.waitFor(() -> NarrationServer.narrations.size() == 1
				&& Host.played.contains(Host.source("lastMessage"))
				&& AudioPlayer.getInstance().getState() == AudioPlayer.AudioPlayerState.STOPPED);

		Map<String, String> form = NarrationServer.narrations.get(0).form;
		assertEquals("TXT_RD", form.get("type"));
		assertEquals("Alice", form.get("senderAlias"));
		assertEquals("Running late, see you at eight.", form.get("body"));
		// The saved file must equal, byte for byte, the audio the stub server returned for this
		// narration.
		byte[] stored = Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("lastMessage").toPath());
		assertArrayEquals(NarrationServer.narrations.get(0).mp3, stored);
		assertTrue(Host.played.indexOf(Host.source(R.raw.lnd_on)) < Host.played.indexOf(Host.source("lastMessage")));

		// a number that no contact holds is read with its digits as the name
		Host.receiveSms("+44 20 7946 0000", "Hello");
		Host.waitFor(() -> NarrationServer.narrations.size() == 2);
		// The plus sign and the spaces are removed, so "+44 20 7946 0000" is sent as the twelve
		// digits alone.
		assertEquals("442079460000", NarrationServer.narrations.get(1).form.get("senderAlias"));
		// the service that read them has one worker thread
		assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().equals("IntentService[HttpService]")).count() <= 1);
	}
}
