/*
 * Bundles teacherAddress, a quality string, a port string, a rotation int and an
 * isStudentBroadcast flag. A constructor that omits a value leaves its default. Quality then stays
 * QUALITY_LOW, port stays the literal below, rotation stays zero and the flag stays false.
 */
package org.bellalia.common.commands;

public class CommandScreenBroadcast extends CommandBase {

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to QUALITY_LOW; the setter and constructors accept any string, not only the three
	 * constants.
	 */
	String quality = QUALITY_LOW;
	public static final String QUALITY_HIGH = "QUALITY_HIGH";
	public static final String QUALITY_MEDIUM = "QUALITY_MEDIUM";
	public static final String QUALITY_LOW = "QUALITY_LOW";
	String port = "37755";
	
	boolean isStudentBroadcast = false;
	
	public boolean isStudentBroadcast() {
		return isStudentBroadcast;
	}

	public void setStudentBroadcast(boolean isStudentBroadcast) {
		this.isStudentBroadcast = isStudentBroadcast;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public CommandScreenBroadcast(String teacherAddress) {
		this.teacherAddress = teacherAddress;
	}
	
	public CommandScreenBroadcast() {
	}

	public String getTeacherAddress() {
		return teacherAddress;
	}

	public void setTeacherAddress(String teacherAddress) {
		this.teacherAddress = teacherAddress;
	}

	String teacherAddress;

	/**
	 * Reports only teacherAddress, so two commands that differ in quality, port or rotation print
	 * the same text.
	 */
	@Override
	public String toString() {
		return "CommandScreenBroadcast [teacherAddress=" + teacherAddress + "]";
	}

	public  String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}
	

	public  CommandScreenBroadcast(String teacherAddress, String quality, int rotate) {
		this.teacherAddress = teacherAddress;
		this.quality = quality;
		this._rotate = rotate;
	}

	public  CommandScreenBroadcast(String teacherAddress, String quality, String port, int rotate) {
		this.teacherAddress = teacherAddress;
		this.quality = quality;
		this.port = port;
		this._rotate = rotate;
	}
	
	
	private int _rotate = 0;
	public int get_rotate() {
		return _rotate;
	}

	public void set_rotate(int _rotate) {
		this._rotate = _rotate;
	}
}
