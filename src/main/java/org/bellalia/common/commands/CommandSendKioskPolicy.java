/*
 * Carries a policyStr string and an isAutoPolicy flag, null and false by default, and set through
 * the setters.
 */
package org.bellalia.common.commands;

public class CommandSendKioskPolicy extends CommandBase {

	private static final long serialVersionUID = 1L;

	public CommandSendKioskPolicy() {
	}
	
	public boolean isAutoPolicy() {
		return isAutoPolicy;
	}

	public void setIsAutoPolicy(boolean isAutoPolicy) {
		this.isAutoPolicy = isAutoPolicy;
	}

	boolean isAutoPolicy;
	
	public String getPolicyStr() {
		return policyStr;
	}

	public void setPolicyStr(String policyStr) {
		this.policyStr = policyStr;
	}

	String policyStr;
}
