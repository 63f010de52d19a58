/*
 * Carries a from string and imageBytes typed as Object, so any value may be stored; nothing here
 * checks that it is a byte array. Both fields start null unless from is passed to the constructor.
 */
package org.bellalia.common.commands;

public class CommandThumbnailStream extends CommandBase {

	private static final long serialVersionUID = 1L;

	Object imageBytes;

	String from;
	
	public CommandThumbnailStream() {
	}
	
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public Object getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(Object imageBytes) {
		this.imageBytes = imageBytes;
	}

	public CommandThumbnailStream(String from) {
		this.from = from;
	}
}
