/*
 * Data-only command whose two fields, an owner ID string and an integer serial number, together
 * pick out one layer; the no-argument constructor leaves ownerID null and serialNum zero.
 */
package org.bellalia.common.commands;

/**
 * Names a layer by owner ID plus serial number.
 */
public class CommandWBEditLayer extends CommandBase {
	private static final long serialVersionUID = 1L;
	String ownerID;
	int serialNum;
	public CommandWBEditLayer() {}
	public String getOwnerID() {
		return ownerID;
	}
	public void setOwnerID(String mOwnerID) {
		ownerID = mOwnerID;
	}
	public int getSerialNum() {
		return serialNum;
	}
	public void setSerialNum(int serialNum) {
		this.serialNum = serialNum;
	}
	public CommandWBEditLayer(String ownerID, int serialNum) {
		super();
		this.ownerID = ownerID;
		this.serialNum = serialNum;
	}
}
