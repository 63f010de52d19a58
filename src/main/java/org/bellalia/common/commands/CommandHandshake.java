package org.bellalia.common.commands;

import org.bellalia.common.UserData;

/**
 * The first command a student sends over a new connection: who it is and its address.
 */
public class CommandHandshake extends CommandBase {
	private static final long serialVersionUID = 1L;

	UserData userData;
	String ip;

	public CommandHandshake() {
	}

	public CommandHandshake(UserData userData, String ip) {
		this.userData = userData;
		this.ip = ip;
	}

	public UserData getUserData() {
		return userData;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		return "CommandHandshake [userData=" + userData + ", ip=" + ip + ", properties=" + properties + "]";
	}
}
