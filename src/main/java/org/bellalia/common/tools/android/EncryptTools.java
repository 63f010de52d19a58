/*
 * Provides AES-CBC encryption keyed by raw bytes or by a key derived from a passphrase, a
 * self-contained RC4 cipher with hex-string wrappers, and a Base64 SHA-256 digest. The passphrase
 * methods derive a key with generateKey and pass it to the raw-key AES methods. Both AES
 * directions use the same IV, so decodeFile inverts encodeFile given the same key. Each RC4
 * encrypt call changes the cipher state, so rc4enc and rc4dec build a fresh RC4 every time.
 */
package org.bellalia.common.tools.android;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptTools {
    private static final byte[] SALT = {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };
    private static final int ITERATION_COUNT = 65536;
    private static final int KEY_LENGTH = 256;

    static Logger log = LoggerFactory.getLogger(EncryptTools.class);
    private static byte[] key = new byte[]{
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * Derives 16 bytes (128 bits) with PBKDF2-HMAC-SHA1 over 1024 iterations and SALT, so one
     * passphrase yields one key on every call.
     */
    public static byte[] generateKey(String passphrase) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT, 1024, 128);
        SecretKey tmp = factory.generateSecret(spec);
        byte[] encoded = tmp.getEncoded();
        return encoded;
    }

    public static byte[] encodeBytes(String passphrase, byte[] data) throws Exception {
        return encodeFile(generateKey(passphrase), data);
    }

    /**
     * Encrypts an in-memory array. raw must be 16, 24 or 32 bytes for AES. PKCS5 padding rounds
     * output up to the next multiple of 16, e.g. 20 bytes become 32 and 16 bytes also become 32.
     */
    public static byte[] encodeFile(byte[] raw, byte[] data) throws Exception {
        SecretKeySpec skeySpec;
        skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0
        }));
        return cipher.doFinal(data);
    }

    public static byte[] decodeBytes(String passphrase, byte[] encrypted) throws Exception {
        return decodeFile(generateKey(passphrase), encrypted);
    }

    /**
     * Throws when the padding check fails, the usual outcome of a wrong key or altered data.
     */
    public static byte[] decodeFile(byte[] key, byte[] encodedBytes) throws Exception {
        SecretKeySpec skeySpec;
        skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(new byte[]{
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0, 0, 0
        }));
        return cipher.doFinal(encodedBytes);
    }


    /**
     * Key and data use the platform default charset; output is uppercase hex, two characters per
     * byte, which rc4dec reverses.
     */
    public static String rc4enc(String key, String data) {
        RC4 rc4 = new RC4(key.getBytes());
        byte[] cipherText = rc4.encrypt(data.getBytes());
        return new String(Hex.encodeHex(cipherText)).toUpperCase();
    }

    public static String rc4dec(String key, String data) throws DecoderException {
        RC4 rc4 = new RC4(key.getBytes());
        byte[] originalText = rc4.decrypt(Hex.decodeHex(data.toLowerCase().toCharArray()));
        return new String(originalText);
    }

    public static class RC4 {
        /**
         * S is the permutation that evolves as keystream is produced; T holds the key repeated to
         * 256 bytes and is read only during setup.
         */
        private final byte[] S = new byte[256];
        private final byte[] T = new byte[256];
        private final int keylen;

        /**
         * Key schedule: S starts as the identity, then each S[i] swaps with S[j], where j
         * accumulates S[i]+T[i]. Java bytes are signed, but masking the sum with 0xFF matches
         * unsigned arithmetic mod 256, e.g. j=10, S[i]=-56 (200), T[i]=1 gives (10-56+1)&0xFF =
         * 211 = (10+200+1) mod 256.
         */
        public RC4(final byte[] key) {
            if (key.length < 1 || key.length > 256) {
                throw new IllegalArgumentException("key must be between 1 and 256 bytes");
            } else {
                keylen = key.length;
                for (int i = 0; i < 256; i++) {
                    S[i] = (byte) i;
                    T[i] = key[i % keylen];
                }
                int j = 0;
                for (int i = 0; i < 256; i++) {
                    j = (j + S[i] + T[i]) & 0xFF;
                    byte swap = S[i];
                    S[i] = S[j];
                    S[j] = swap;
                }
            }
        }

        /**
         * S carries over between calls while i and j restart at 0, so encrypt and decrypt must
         * each run on a freshly keyed instance for their outputs to match.
         */
        public byte[] encrypt(final byte[] plaintext) {
            final byte[] ciphertext = new byte[plaintext.length];
            int i = 0, j = 0, k, t;
            for (int n = 0; n < plaintext.length; n++) {
                i = (i + 1) & 0xFF;
                j = (j + S[i]) & 0xFF;
                byte swap = S[i];
                S[i] = S[j];
                S[j] = swap;
                t = (S[i] + S[j]) & 0xFF;
                k = S[t];
                ciphertext[n] = (byte) (plaintext[n] ^ k);
            }
            return ciphertext;
        }

        /**
         * XOR with the same keystream restores the input, so decrypting is encrypting again.
         */
        public byte[] decrypt(final byte[] ciphertext) {
            return encrypt(ciphertext);
        }
    }

    /**
     * Hashes str's default-charset bytes and returns the 32-byte digest as Base64 with line breaks
     * and whitespace removed. That gives 44 characters, ending in one '=' pad.
     */
    public static String sha256(String str) throws NoSuchAlgorithmException {
        String result = null;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(str.getBytes());
        result = Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        result = StringUtils.replace(result, "\n", "");
        result = StringUtils.deleteWhitespace(result);
        return result;
    }

}
