/*
 * Holds what is known about one discovered or connected client: its UserData, IP address, a header
 * map such as the limit value, battery level, raised-hand and selection flags, and a
 * platform-specific bitmap. Equality combines UserData with a case-insensitive IP comparison, and
 * hashCode uses only the lowercased IP, so equal objects always hash alike.
 */
package org.bellalia.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandBatteryChange;

/**
 * Holds client connection info
 */
public class ClientMetaDataBase {

	static Logger log = LoggerFactory.getLogger(ClientMetaDataBase.class);

	public Object bitmap;
	boolean selected = false;
	/**
	 * Initialised empty so callers can put values without a null check; the controller stores the
	 * limit header here.
	 */
	public HashMap<String, String> headers = new HashMap<String, String>();

	private int batteryLevel = 0;
	private boolean hand = false;
	public boolean wbAllowedWrite = false;

	UserData userData;
	String ipAddress;

	public ClientMetaDataBase() {

	}

	public ClientMetaDataBase(UserData userData, String ipAddress) {
		this.userData = userData;
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public Object getBitmap() {
		return bitmap;
	}

	public void setBatteryLevel(int level) {
		this.batteryLevel = level;
	}

	public int getBatteryLevel() {
		return this.batteryLevel;
	}

	public void setBitmap(Object bitmap) {
		this.bitmap = bitmap;
	}

	public UserData getUserData() {
		return this.userData;
	}

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	/**
	 * Delegates to UserData, so an instance made with the no-arg constructor needs setUserData
	 * before this is called.
	 */
	public String getId() {
		return this.getUserData().getId();
	}

	@Override
	public String toString() {
		return "StudentMetaData [userData=" + userData + "]";
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ClientMetaDataBase))
			return false;
		ClientMetaDataBase cmd = (ClientMetaDataBase) obj;
		return Objects.equals(cmd.getUserData(), this.userData) && StringUtils.equalsIgnoreCase(cmd.ipAddress, this.ipAddress);
	}

	/**
	 * Lowercases with Locale.ROOT so the hash matches the case-insensitive equals in any default
	 * locale; e.g. "HOST-A" and "host-a" hash the same.
	 */
	@Override
	public int hashCode() {
		return ipAddress == null ? 0 : ipAddress.toLowerCase(Locale.ROOT).hashCode();
	}

	public void invertSelected() {
		this.selected = !selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isHand() {
		return hand;
	}

	public void setHand(boolean hand) {
		this.hand = hand;
	}

	public boolean isTeacher() {
		return this.userData.type.equalsIgnoreCase(ClassControlerBase.TYPE_TEACHER);
	}

	/**
	 * Reports whether the level changed and stores the new level either way; e.g. 40 then 40 gives
	 * false, 40 then 35 gives true.
	 */
	public boolean updateBattery(CommandBatteryChange batteryChange) {
		boolean updated = (this.batteryLevel != batteryChange.getLevel());
		this.setBatteryLevel(batteryChange.getLevel());
		return updated;
	}

	/**
	 * Two null bitmaps count as equal; a null bitmap never equals a non-null one; otherwise the
	 * bitmap's own equals decides.
	 */
	public boolean isBitmapEqual(Object otherBitmap) {
		if (this.bitmap == null && otherBitmap == null)
			return true;

		if (this.bitmap == null)
			return false;

		return this.bitmap.equals(otherBitmap);

	}

}
