package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class PolicySubCatagoryKioskGeneral  extends PolicySubCatagory{
	/**
	 * Booleans default to false, so a freshly created sub category has every block and hide flag
	 * off.
	 */
	boolean blockInstall;
	boolean blockUsb;
	boolean hideStatusBar;
	String orientation;
	/**
	 * Defaults to true, unlike the other flags.
	 */
	boolean BGImageStreach = true;
	private String bkBmpHash;
	/**
	 * Held in memory only and never serialized, so it is lost on a JSON round trip while bkBmpHash
	 * is kept.
	 */
	@JsonIgnore
	public Object thebKBitmap;
	
	public String getOrientation() {
		return orientation;
	}
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	public boolean isBlockInstall() {
		return blockInstall;
	}
	public void setBlockInstall(boolean blockInstall) {
		this.blockInstall = blockInstall;
	}
	public boolean isBlockUsb() {
		return blockUsb;
	}
	public void setBlockUsb(boolean blockUsb) {
		this.blockUsb = blockUsb;
	}
	public boolean isHideStatusBar() {
		return hideStatusBar;
	}
	public void setHideStatusBar(boolean hideStatusBar) {
		this.hideStatusBar = hideStatusBar;
	}
	public boolean isBGImageStreach() {
		return BGImageStreach;
	}
	public void setBGImageStreach(boolean bgImageStreach) {
		this.BGImageStreach = bgImageStreach;
	}
	public String getBkBmpHash() {
		return bkBmpHash;
	}
	public void setBkBmpHash(String bkBmpHash) {
		this.bkBmpHash = bkBmpHash;
	}

}
