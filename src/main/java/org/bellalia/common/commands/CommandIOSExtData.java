package org.bellalia.common.commands;

public class CommandIOSExtData extends CommandBase{
	private static final long serialVersionUID = 1L;
	/**
	 * Package-private with no constructor, so mdmId stays null until set.
	 */
	String mdmId;
	public String getMdmId() {
		return mdmId;
	}
	public void setMdmId(String mdmId) {
		this.mdmId = mdmId;
	}
}
