package com.braredex.invitt;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts 8-byte blocks with DES under one key.
 */
public class DesCipher {
	private Cipher cipher;

	public DesCipher(byte[] key) {
		try {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			// Only key[0..7] is used; a key shorter than 8 bytes throws IllegalArgumentException
			// here.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Encrypts the 8 bytes at inOff in in into out at outOff.
	 */
	public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
		try {
			// Exactly 8 bytes per call; doFinal resets the cipher, so calls do not depend on each
			// other.
			cipher.doFinal(in, inOff, 8, out, outOff);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
