package com.radix.activation;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The id of this machine that the licence server binds a licence to, made from its MAC address.
 */
public class MachinID {

	public static String getMachinID(String macAddress) {
		String digest = DigestUtils.md5Hex(String.valueOf(macAddress)).toUpperCase();
		return digest.substring(0, 6) + "-" + digest.substring(6, 12) + "-" + digest.substring(12, 18) + "-"
				+ digest.substring(18, 24);
	}
}
