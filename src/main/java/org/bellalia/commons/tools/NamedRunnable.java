package org.bellalia.commons.tools;

/**
 * A task whose thread takes its name.
 */
public abstract class NamedRunnable implements Runnable {
	private String name = getClass().getSimpleName();

	public NamedRunnable() {
	}

	public NamedRunnable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
