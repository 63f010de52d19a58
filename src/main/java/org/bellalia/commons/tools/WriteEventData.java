package org.bellalia.commons.tools;

/**
 * How far a write has come: progress bytes of total.
 */
public class WriteEventData {
	private final long total;
	private final long progress;

	public WriteEventData(long total, long progress) {
		this.total = total;
		this.progress = progress;
	}

	public long getTotal() {
		return total;
	}

	public long getProgress() {
		return progress;
	}
}
