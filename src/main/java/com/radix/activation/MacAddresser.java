package com.radix.activation;

/**
 * Gives the MAC address the machine id is made from.
 */
public abstract class MacAddresser {
	public abstract String getMacAddress();
}
