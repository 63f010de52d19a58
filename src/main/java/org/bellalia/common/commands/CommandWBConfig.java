/*
 * Command carrying a whiteboard action name, with optional image bytes and a background color.
 */
package org.bellalia.common.commands;

/**
 * Whiteboard settings: action is CLEAR, BACKIMAGE (with bitmapBytes), BACKCOLOR (with backColor),
 * WB_ENABLED or WB_DISABLED.
 */
public class CommandWBConfig extends CommandBase {
	private static final long serialVersionUID = 1L;

	String action;
	byte[] bitmapBytes;
	/**
	 * No constructor sets this, so it stays 0 unless setBackColor is called; a BACKCOLOR color has
	 * to go in through that setter.
	 */
	int backColor;

	public CommandWBConfig() {
	}

	public CommandWBConfig(String action) {
		this.action = action;
	}

	public CommandWBConfig(String action, byte[] bitmapBytes) {
		this.action = action;
		this.bitmapBytes = bitmapBytes;
	}

	public String getAction() {
		return action;
	}

	public byte[] getBitmapBytes() {
		return bitmapBytes;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
	}
}
