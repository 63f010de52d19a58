/*
 * Command carrying one bitmap as a Base64 text string; the class only stores it and leaves
 * encoding and decoding to its callers.
 */
package org.bellalia.common.commands;

public class CommandUpdateThumbnail extends CommandBase {
	private static final long serialVersionUID = 1L;
	String bitmapBase64;
	
	public CommandUpdateThumbnail(String bitmapBase64) {
		this.bitmapBase64 = bitmapBase64;
	}
	
	public CommandUpdateThumbnail() {
	}

	public String getBitmapBase64() {
		return bitmapBase64;
	}

	public void setBitmapBase64(String bitmapBase64) {
		this.bitmapBase64 = bitmapBase64;
	}
}
