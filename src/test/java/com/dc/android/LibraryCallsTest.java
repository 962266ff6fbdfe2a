package com.dc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dc.android.connection.NarratorMediaClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.NarrationServer;

/** Job 16: library calls that nothing in the app calls yet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@Test
	public void announcementComesBackAsMp3() throws Exception {
		NarrationServer.start();
		NarrationServer.narrations.clear();
		byte[] mp3 = NarratorMediaClient.getMp3Bytes(RuntimeEnvironment.getApplication(), "some text");
		assertEquals(1, NarrationServer.narrations.size());
		NarrationServer.Narration narration = NarrationServer.narrations.get(0);
		assertEquals("ANNOUNCEMENT", narration.form.get("type"));
		assertEquals("some text", narration.sentence);
		assertArrayEquals(narration.mp3, mp3);
	}
}
