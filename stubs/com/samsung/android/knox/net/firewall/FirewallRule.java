package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: allow or deny traffic of an app to an
 * address and port.
 */
public class FirewallRule {
	public enum RuleType {
		ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION
	}

	private final RuleType ruleType;
	private final Firewall.AddressType addressType;
	private String ipAddress = "*";
	private String portNumber = "*";
	private AppIdentity application;

	public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
		this.ruleType = ruleType;
		this.addressType = addressType;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}

	public void setApplication(AppIdentity application) {
		this.application = application;
	}

	public RuleType getRuleType() {
		return ruleType;
	}
}
