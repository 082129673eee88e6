/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a caller-supplied
 * seed. encrypt prepends a fresh IV to the ciphertext and hex-encodes both through
 * CommunicationManager.byteArrayToHexString. decrypt decodes the hex with its own hexToBytes and
 * splits off the first 16 bytes as the IV.
 */
package kr.y2b.pentalk.cache;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.y2b.pentalk.communication.CommunicationManager;

/**
 * AES encryption of cache text. The key is the first 16 bytes of SHA-256 over the seed, so the
 * same seed decrypts across restarts. The output is hex: a random 16-byte IV, then the
 * ciphertext.
 */
public class SimpleCrypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private SimpleCrypto() {
	}

	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV on each call means the same cleartext and seed give different output
		// every time.
		new SecureRandom().nextBytes(iv);

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(seed), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(cleartext.getBytes("UTF-8"));

		return CommunicationManager.byteArrayToHexString(iv) + CommunicationManager.byteArrayToHexString(encrypted);
	}

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = hexToBytes(encrypted.trim());
		if (data.length < IV_LENGTH) {
			throw new IllegalArgumentException("encrypted text too short");
		}

		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(seed), new IvParameterSpec(data, 0, IV_LENGTH));
		// A wrong seed or altered text usually fails here with a padding exception rather than
		// returning garbage.
		byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

		return new String(decrypted, "UTF-8");
	}

	private static SecretKeySpec getKey(String seed) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		// SHA-256 yields 32 bytes; keeping only the first 16 gives an AES-128 key.
		return new SecretKeySpec(hash, 0, 16, "AES");
	}

	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// Character.digit accepts upper and lower case and returns -1 for anything else. For
			// example, "a5" gives high 10 and low 5, so (10 << 4) | 5 = 165, stored as the byte
			// -91.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex");
			}
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
