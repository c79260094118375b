/*
 * Checks that ByteArrayConverter writes two hex characters per byte and reads them back, and that
 * decode refuses odd-length or non-hex text with a NumberFormatException naming the input or the
 * position. It also checks that RandomString gives hex strings of the asked length that differ
 * between calls.
 */
package com.braredex.invitt;

import static org.junit.Assert.*;

import org.junit.Test;

public class ByteArrayConverterTest {

	@Test
	public void bytesSurviveTheHexRoundTripAndOddTextIsRefused() {
		byte[] bytes = { 0, 1, 127, -128, -1, 42 };
		String hex = ByteArrayConverter.encode(bytes);
		// Six bytes give twelve characters, the negative ones included.
		assertEquals(12, hex.length());
		assertArrayEquals(bytes, ByteArrayConverter.decode(hex));
		try {
			ByteArrayConverter.decode("ABC");
			fail("an odd number of characters was decoded");
		} catch (NumberFormatException e) {
			assertTrue(e.getMessage().contains("ABC"));
		}
		try {
			ByteArrayConverter.decode("00ZZ");
			fail("a non-hex pair was decoded");
		} catch (NumberFormatException e) {
			assertTrue(e.getMessage().contains("position 2"));
		}
	}

	@Test
	public void randomStringsHaveTheLengthAskedForInHex() {
		String random = RandomString.getRandomString(15);
		assertEquals(15, random.length());
		assertTrue(random.matches("[0-9A-Fa-f]{15}"));
		assertNotEquals(random, RandomString.getRandomString(15));
	}
}
