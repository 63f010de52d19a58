/*
 * Serializable record of an application's full name, display name, state and an encoded icon
 * string; the icon is decoded to a bitmap only when it is first asked for.
 */
package org.bellalia.common.model;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.ClassControlerBase;

public class AppLockData implements Serializable {

	public static final String LOCK = "LOCK";
	private static final long serialVersionUID = 1L;

	public String fullname;
	public String state;
	public String name;
	private String imageHash;
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullname() {
		return fullname;
	}

	public String getState() {
		return state;
	}

	public String getImageHash() {
		return imageHash;
	}

	public void setImageHash(String imageHash) {
		this.imageHash = imageHash;
	}

	public AppLockData() {
		super();
	}

	public AppLockData(String fullname, String state, String name,
			String imageHash) {
		this.fullname = fullname;
		this.state = state;
		this.name = name;
		this.imageHash = imageHash;
	}

	/**
	 * With no display name, the full name is returned alone; with name "Mail" and full name
	 * "a.b.mail" the result is "Mail [ a.b.mail ]".
	 */
	public String toString() {
		if (StringUtils.isEmpty(name)) {
			return fullname;
		} else {
			return name + " [ " + fullname + " ]";
		}
	}

	/**
	 * Cache of the decoded icon; volatile, so a value written by one thread is visible to others.
	 */
	private volatile Object iconBitmap;

	public Object getIconBitmap() {
		// Decodes imageHash through the shared bitmapSerializer on the first call, then returns
		// the cached object.
		if (iconBitmap == null) {
			iconBitmap = ClassControlerBase.bitmapSerializer
					.stringToBitmap(imageHash);
		}
		return iconBitmap;
	}

}
