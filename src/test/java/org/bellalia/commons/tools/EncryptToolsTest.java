package org.bellalia.commons.tools;

import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class EncryptToolsTest {

	@Test
	public void rc4AndMd5GiveTheStandardResults() throws Exception {
		String text = "The quiz starts at ten; bring the worksheet from Monday's lesson and a pencil.";
		Cipher arcfour = Cipher.getInstance("ARCFOUR");
		arcfour.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("classroom".getBytes(), "ARCFOUR"));
		String expected = Hex.encodeHexString(arcfour.doFinal(text.getBytes())).toUpperCase();

		assertEquals(expected, EncryptTools.rc4enc("classroom", text));
		assertEquals(expected, org.bellalia.common.tools.android.EncryptTools.rc4enc("classroom", text));
		assertEquals(text, org.bellalia.common.tools.android.EncryptTools.rc4dec("classroom", expected));
		assertEquals("0cc175b9c0f1b6a831c399e269772661", EncryptTools.md5("a"));
	}
}
