package com.braredex.invitt.portforward;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Text, byte and argument helpers shared by the client and the forwarder.
 */
public class Util {

	/**
	 * Splits text at each occurrence of delimiter, taken literally. Trailing empty parts are dropped.
	 */
	public static String[] split(String text, String delimiter) {
		// Quoting keeps characters like "." or "|" literal: split("a||b|", "|") gives ["a", "",
		// "b"].
		return text.split(Pattern.quote(delimiter));
	}

	public static byte[] stringToBytes(String text) {
		// Null gives null; otherwise the bytes are UTF-8.
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String bytesToString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	public static byte[] toBase64(byte[] bytes, int offset, int length) {
		// Encodes only bytes[offset .. offset+length-1]; a range past the array end throws.
		byte[] part = new byte[length];
		System.arraycopy(bytes, offset, part, 0, length);
		return Base64.getEncoder().encode(part);
	}

	/**
	 * Maps each argument that starts with "-" to the argument after it, or to "" when the next
	 * argument is another flag or there is none.
	 */
	public static HashMap extractArguments(String[] args) {
		HashMap arguments = new HashMap();
		// A null array gives an empty map.
		for (int i = 0; args != null && i < args.length; i++) {
			// A value starting with "-" is taken as a flag, so it can never be a value.
			if (args[i].startsWith("-")) {
				String flag = args[i];
				String value = "";
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					// Skips the consumed value: {"-url", "x", "-v"} gives {-url=x, -v=""}.
					value = args[++i];
				}
				// A repeated flag keeps its last value.
				arguments.put(flag, value);
			}
		}
		return arguments;
	}
}
