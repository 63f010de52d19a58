package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: the device's firewall rules and domain
 * filters, kept in memory.
 */
public class Firewall {
	public enum AddressType {
		IPV4, IPV6, IPV4_IPV6
	}

	/** Rule kinds for clearRules, or'ed together: 15 clears all. */
	public static final int FIREWALL_ALLOW_RULE = 1;
	public static final int FIREWALL_DENY_RULE = 2;
	public static final int FIREWALL_REROUTE_RULE = 4;
	public static final int FIREWALL_REDIRECT_EXCEPTION_RULE = 8;

	private final List<FirewallRule> rules = new ArrayList<>();
	private final List<DomainFilterRule> domainFilterRules = new ArrayList<>();

	public FirewallResponse[] addRules(FirewallRule[] newRules) {
		FirewallResponse[] responses = new FirewallResponse[newRules.length];
		for (int i = 0; i < newRules.length; i++) {
			rules.add(newRules[i]);
			responses[i] = new FirewallResponse(FirewallResponse.Result.SUCCESS);
		}
		return responses;
	}

	public FirewallResponse[] clearRules(int kinds) {
		for (Iterator<FirewallRule> it = rules.iterator(); it.hasNext();) {
			int kind = 1 << it.next().getRuleType().ordinal();
			if ((kinds & kind) != 0) {
				it.remove();
			}
		}
		return new FirewallResponse[] { new FirewallResponse(FirewallResponse.Result.SUCCESS) };
	}

	public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> newRules) {
		domainFilterRules.addAll(newRules);
		return new FirewallResponse[] { new FirewallResponse(FirewallResponse.Result.SUCCESS) };
	}

	public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> oldRules) {
		domainFilterRules.clear();
		return new FirewallResponse[] { new FirewallResponse(FirewallResponse.Result.SUCCESS) };
	}
}
