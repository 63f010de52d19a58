package com.samsung.android.knox.net.firewall;

import java.util.List;

import com.samsung.android.knox.AppIdentity;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: the web domains an app may not and may
 * reach.
 */
public class DomainFilterRule {
	private final AppIdentity application;
	private final List<String> denyDomains;
	private final List<String> allowDomains;

	public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
		this.application = application;
		this.denyDomains = denyDomains;
		this.allowDomains = allowDomains;
	}
}
