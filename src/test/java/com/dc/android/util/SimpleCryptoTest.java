package com.dc.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the stored accounts rest on: stored values are found by encrypting the value looked for. */
public class SimpleCryptoTest {

	@Test
	public void encryptionIsDeterministicReversibleAndTiedToTheSeed() throws Exception {
		String seed = SimpleCrypto.newSeed();
		assertNotEquals(seed, SimpleCrypto.newSeed());
		String stored = SimpleCrypto.encrypt(seed, "ann@gmail.com");
		assertEquals(stored, SimpleCrypto.encrypt(seed, "ann@gmail.com"));
		assertTrue(stored.matches("[0-9a-f]+"));
		assertEquals("ann@gmail.com", SimpleCrypto.decrypt(seed, stored));
		assertNotEquals(stored, SimpleCrypto.encrypt(SimpleCrypto.newSeed(), "ann@gmail.com"));
		String other = SimpleCrypto.newSeed();
		try {
			assertNotEquals("ann@gmail.com", SimpleCrypto.decrypt(other, stored));
		} catch (Exception refused) {
			// a wrong seed mostly fails outright
		}
	}

	@Test
	public void sha1IsTheHexDigest() {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.encrypt("abc"));
	}
}
