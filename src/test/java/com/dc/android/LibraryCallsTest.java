/*
 * Runs four separate checks. An announcement is fetched as MP3 and compared with what
 * NarrationServer recorded. The version name and user agent formats are checked, a raw resource is
 * copied to internal and external storage, and word extraction is checked on several cases.
 */
package com.dc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.dc.android.connection.NarratorMediaClient;
import com.dc.android.constants._VERSION;
import com.dc.android.media.AudioPlayer;
import com.dc.android.util.Util;
import com.dc.android.util.WordExtractor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import stubs.NarrationServer;

/** Job 16: library calls that nothing in the app calls yet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	/** The next test's application makes its own player. */
	@After
	public void releasePlayer() {
		AudioPlayer.releaseInstance();
	}

	@Test
	public void announcementComesBackAsMp3() throws Exception {
		NarrationServer.start();
		// The server's list is static, so clearing it makes index 0 this call's narration.
		NarrationServer.narrations.clear();
		byte[] mp3 = NarratorMediaClient.getMp3Bytes(RuntimeEnvironment.getApplication(), "Fish & chips at seven");
		assertEquals(1, NarrationServer.narrations.size());
		NarrationServer.Narration narration = NarrationServer.narrations.get(0);
		assertEquals("ANNOUNCEMENT", narration.form.get("type"));
		assertEquals("Fish & chips at seven", narration.sentence);
		// The returned bytes must equal, byte for byte, the MP3 the server sent for this sentence.
		assertArrayEquals(narration.mp3, mp3);
	}

	@Test
	public void versionNameAndUserAgentCarryTheManifestsVersion() {
		Context app = RuntimeEnvironment.getApplication();
		// The fields are separated by pipes, and a trailing pipe closes the string, with model and
		// product written together without one.
		assertEquals("SND|1.0|" + Build.BRAND + "|" + Build.MODEL + Build.PRODUCT + "|" + Build.FINGERPRINT + "|Android-"
				+ Build.VERSION.RELEASE + "|", _VERSION.getVersionName(app));
		// The user agent starts with the same client name that HttpRequestHelper uses as the Basic
		// auth user.
		assertEquals("DC/1.0/Android/" + Build.VERSION.RELEASE, _VERSION.getCustomUserAgent(app));
	}

	@Test
	public void rawResourceIsCopiedToInternalAndExternalStorage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		byte[] raw;
		try (InputStream in = app.getResources().openRawResource(R.raw.lnd_on)) {
			raw = in.readAllBytes();
		}
		Util.copyToInternal(app, R.raw.lnd_on, "copy.mp3");
		assertArrayEquals(raw, Files.readAllBytes(app.getFileStreamPath("copy.mp3").toPath()));
		Util.copyToSDCard(app, R.raw.lnd_on, "copy.mp3");
		// The external copy is expected in a numbered folder just below the external storage root.
		File copy = new File(Environment.getExternalStorageDirectory(), "2131165184/copy.mp3");
		assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void wordExtractorKeepsTheFirstWords() {
		// With a count of 2, "a  b c" keeps a and b, each followed by one space, so the double
		// space collapses and a trailing space stays.
		assertEquals("a b ", WordExtractor.extractWords("a  b c", 2));
		// A count larger than the number of words gives every word with the outer spaces trimmed
		// and no trailing space.
		assertEquals("a b c", WordExtractor.extractWords(" a b c ", 5));
		assertEquals("single", WordExtractor.extractWords("single", 1));
		// A count of zero returns the whole text, and null text gives null.
		assertEquals("a b c", WordExtractor.extractWords("a b c", 0));
		assertNull(WordExtractor.extractWords(null, 3));
	}
}
