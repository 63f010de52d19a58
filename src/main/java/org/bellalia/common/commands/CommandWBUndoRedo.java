/*
 * Command holding an undo flag plus optional layer ID and layer owner strings; undoOp starts
 * false, so a no-argument instance reports isUndoOp false until setUndoOp(true) is called.
 */
package org.bellalia.common.commands;

public class CommandWBUndoRedo extends CommandBase {
	private static final long serialVersionUID = 1L;
	boolean undoOp = false;
	String layerID;
	String layerOwner;
	public CommandWBUndoRedo() {}
	public CommandWBUndoRedo(boolean undoOp) {
		this.undoOp = undoOp;
	}
	public boolean isUndoOp() {
		return undoOp;
	}
	public void setUndoOp(boolean undoOp) {
		this.undoOp = undoOp;
	}
	public String getLayerID() {
		return layerID;
	}
	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}
	public String getLayerOwner() {
		return layerOwner;
	}
	public void setLayerOwner(String layerOwner) {
		this.layerOwner = layerOwner;
	}
}
