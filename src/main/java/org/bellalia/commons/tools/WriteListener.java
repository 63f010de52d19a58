/*
 * Prints each reported value to standard output.
 */
package org.bellalia.commons.tools;

public class WriteListener {

	public void registerWrite(long _i) {
		System.out.println(_i);
	}

}
