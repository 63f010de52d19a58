/*
 * Carries a testSize and a byTime flag.
 */
package org.bellalia.common.commands;

public class CommandTestNetwork extends CommandBase {

	private static final long serialVersionUID = 1L;
	
	public int getTestSize() {
		return testSize;
	}

	public void setTestSize(int testSize) {
		this.testSize = testSize;
	}
	
	public boolean isByTime() {
		return byTime;
	}

	public void setByTime(boolean byTime) {
		this.byTime = byTime;
	}

	int testSize;
	private boolean byTime;

	/**
	 * The default size is 1024*100 = 102400, with byTime false; the two-argument constructor sets
	 * both values with no range check.
	 */
	public CommandTestNetwork() {
		testSize = 1024*100;
	}
	
	public CommandTestNetwork(int testSize, boolean byTime) {
	    this.testSize = testSize;
	    this.byTime = byTime;
    }
}
