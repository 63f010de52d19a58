package com.samsung.android.knox.net.firewall;

/**
 * Part of the stand-in for the Samsung Knox SDK, which no registry serves: how a firewall change went.
 */
public class FirewallResponse {
	public enum Result {
		SUCCESS, FAILED
	}

	private final Result result;

	public FirewallResponse(Result result) {
		this.result = result;
	}

	public Result getResult() {
		return result;
	}
}
