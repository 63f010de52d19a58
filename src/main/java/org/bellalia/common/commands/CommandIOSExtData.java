/*
 * Holds one mdmId string, read and written through its getter and setter, and null until set.
 */
package org.bellalia.common.commands;

public class CommandIOSExtData extends CommandBase{
	private static final long serialVersionUID = 1L;
	String mdmId;
	public String getMdmId() {
		return mdmId;
	}
	public void setMdmId(String mdmId) {
		this.mdmId = mdmId;
	}
}
