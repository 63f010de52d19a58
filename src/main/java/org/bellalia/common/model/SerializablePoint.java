/*
 * Serializable pair of float coordinates; x and y are public, so the getters and setters are one
 * way to reach them, not the only one.
 */
package org.bellalia.common.model;

import java.io.Serializable;

/**
 * A point of a whiteboard drawing.
 */
public class SerializablePoint implements Serializable {
	private static final long serialVersionUID = 1L;

	public float x;
	public float y;

	public SerializablePoint() {
	}

	public SerializablePoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
