package org.bellalia.common.tools.android;

/**
 * A gate threads wait on until another thread sets it; it stays set until reset.
 */
public class ResetEvent {
	private boolean signalled;

	public ResetEvent(boolean signalled) {
		this.signalled = signalled;
	}

	public synchronized void set() {
		signalled = true;
		notifyAll();
	}

	public synchronized void reset() {
		signalled = false;
	}

	/** Waits up to timeoutMillis; true when the gate was set. */
	public synchronized boolean waitOne(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!signalled) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			wait(left);
		}
		return true;
	}
}
