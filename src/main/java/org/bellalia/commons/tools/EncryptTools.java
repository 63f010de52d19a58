/*
 * Gathers string helpers for three schemes: AES with a fixed class-level key, returned as Base64;
 * RC4 with a caller's key, returned as uppercase hex; and MD5 as lowercase hex. Each encrypt and
 * decrypt pair turns text to bytes with the platform default charset, so a round trip needs the
 * same charset on both ends.
 */
package org.bellalia.commons.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptTools {

	static Logger log = LoggerFactory.getLogger(EncryptTools.class);

	// AES
	private static byte[] key = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L',
			'D', 'E', 'R', '_', 'K', 'E', 'Y', '_' };

	public EncryptTools() {

	}

	public static String encrypt(String src) throws Exception {
		// A 16-byte key selects AES-128, and PKCS5 padding fills whole 16-byte blocks: 5 bytes of
		// text become 16 bytes and 24 Base64 characters, while exactly 16 bytes gain a full
		// padding block, giving 32 bytes and 44 characters.
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] clear_bytes = src.getBytes();
		byte[] encrypted_bytes = cipher.doFinal(clear_bytes);
		byte[] encodedBytes = Base64.encodeBase64(encrypted_bytes);
		return new String(encodedBytes);
	}

	public static String decrypt(String src) throws Exception {

		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");

		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] decodedBytes = Base64.decodeBase64(src.getBytes());
		String decryptString = new String(cipher.doFinal(decodedBytes));
		
		return decryptString;
	}

	// RC4
	public static class RC4 {
		private final byte[] S = new byte[256];
		private final byte[] T = new byte[256];
		private final int keylen;

		public RC4(byte[] key) {
			if (key.length < 1 || key.length > 256) {
				throw new IllegalArgumentException(
						"key must be between 1 and 256 bytes");
			} else {
				keylen = key.length;
				for (int i = 0; i < 256; i++) {
					S[i] = (byte) i;
					T[i] = key[i % keylen];
				}
				int j = 0;
				for (int i = 0; i < 256; i++) {
					// Masking keeps sums in 0..255 though Java bytes are signed: a stored 200
					// reads as -56, and (10 + -56) & 0xFF gives 210, the same as (10 + 200) mod
					// 256.
					j = (j + S[i] + T[i]) & 0xFF;
					byte swap = S[i];
					S[i] = S[j];
					S[j] = swap;
				}
			}
		}

		public byte[] encrypt(byte[] plaintext) {
			byte[] ciphertext = new byte[plaintext.length];
			int i = 0, j = 0, k, t;
			// S stays permuted between calls while i and j restart at zero, so a second call on
			// one instance uses a different keystream; decrypting needs a fresh instance from the
			// same key, as rc4enc and rc4dec build.
			for (int counter = 0; counter < plaintext.length; counter++) {
				i = (i + 1) & 0xFF;
				j = (j + S[i]) & 0xFF;
				byte swap = S[i];
				S[i] = S[j];
				S[j] = swap;
				t = (S[i] + S[j]) & 0xFF;
				k = S[t];
				ciphertext[counter] = (byte) (k ^ plaintext[counter]);
			}
			return ciphertext;
		}

		public byte[] decrypt(byte[] ciphertext) {
			return encrypt(ciphertext);
		}

	}

	public static String rc4enc(String _sPlainKey, String _sPlainText) {
		RC4 rc4 = new RC4(_sPlainKey.getBytes());
		byte[] res = rc4.encrypt(_sPlainText.getBytes());
		return new String(Hex.encodeHex(res)).toUpperCase();
	}

	public static String rc4dec(String _sPlainKey, String _sPlainText)
			throws DecoderException {
		RC4 rc4 = new RC4(_sPlainKey.getBytes());
		byte[] res = rc4.decrypt(Hex.decodeHex(_sPlainText.toLowerCase()
				.toCharArray()));

		return new String(res);
	}

	// MD5
	public static String md5(String _sPlainText) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");

			md5.update(_sPlainText.getBytes());
			byte[] digest = md5.digest();

			StringBuffer outstr = new StringBuffer();

			for (int i = 0; i < digest.length; i++) {
				// The mask gives each byte's unsigned value, so every byte prints as two digits
				// and 16 bytes make 32 characters.
				outstr.append(String.format("%02x", digest[i] & 0xFF));
			}

			return outstr.toString();
		} catch (NoSuchAlgorithmException e) {
			log.error("", e);
			return "";
		}
	}
}
