/*
 * Serializable description of a connected user: id, role, display name, operating system,
 * discovery port, profile image and rotation. Fields that no constructor sets keep their
 * initializers: student role, Android, placeholder id and name, and rotation 0.
 */
package org.bellalia.common;

import java.io.Serializable;

public class UserData implements Serializable{
	/**
	 * user name
	 */
	String id="id";
	/**
	 * user type STUDENT / TEACHER
	 */
	String type=UserData.STUDENT;
	/**
	 * user display name
	 */
	String name="name";
	/**
	 * 	OS_ANDROID= OperatingSystem Type
	 */
	String os = OS_ANDROID;
	/**
	 * local discovery port for udp broadcast server announcements
	 */
	int localDiscoveryPort;
	public static final String TEACHER = "teacher";
	public static final String STUDENT = "student";
	public static final String OS_ANDROID="OS_ANDROID";
	public static final String OS_IOS="IOS";
	public static final String OS_WINDOWS="OS_WINDOWS";
	/**
	 * Keeps every default, giving a student on Android with id "id" and name "name".
	 */
	public UserData(){
		os = OS_ANDROID;
	}
	
	/**
	 * os stays OS_ANDROID from its field initializer.
	 */
	public UserData(String type, String id, String name) {
		this.type=type;
		this.id=id;
		this.name=name;
		
	}
	public UserData(String type, String id, String name,String os) {
		this.type=type;
		this.id=id;
		this.name=name;
		this.os=os;
		
	}
	String profileImageBase64="";
	
	int defaultRotation=0;
	/**
	 * A fixed UID keeps serialized instances readable after the class is recompiled, because a
	 * computed UID could change and fail the version check.
	 */
	private static final long serialVersionUID = 1L;
	public String getProfileImageBase64() {
		return profileImageBase64;
	}
	public void setProfileImageBase64(String profileImageBase64) {
		this.profileImageBase64 = profileImageBase64;
	}
	public int getDefaultRotation() {
		return defaultRotation;
	}
	public void setDefaultRotation(int defaultRotation) {
		this.defaultRotation = defaultRotation;
	}

	public String getOs() {
		return os;
	}
	public void setOs(String os) {
		this.os = os;
	}
	
	public int getLocalDiscoveryPort() {
		return localDiscoveryPort;
	}
	public void setLocalDiscoveryPort(int localDiscoveryPort) {
		this.localDiscoveryPort = localDiscoveryPort;
	}
	/**
	 * Compares id, name and type ignoring case, plus the port exactly; os, profile image and
	 * rotation are ignored. So "Bob" on port 5000 equals "bob" on port 5000 even when one runs
	 * Windows and the other Android.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserData))
			return false;
		UserData other=(UserData)o;
		return other.getId().equalsIgnoreCase(id) &&
				other.getName().equalsIgnoreCase(name) && 
				other.getLocalDiscoveryPort() == localDiscoveryPort &&
				other.getType().equalsIgnoreCase(type)
				
				;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String toString() {
		return "UserData{" +
				"localDiscoveryPort=" + localDiscoveryPort +
				", os='" + os + '\'' +
				", name='" + name + '\'' +
				", id='" + id + '\'' +
				", type='" + type + '\'' +
				'}';
	}
	/**
	 * Case-insensitive match against OS_WINDOWS only, so both OS_IOS and OS_ANDROID return false.
	 */
	public boolean isWindows() {
		return os.equalsIgnoreCase(OS_WINDOWS );
	}
	
}
