/*
 * Serializable holder for stroke settings: a colour, a width and a stroke type, which the
 * PATH_TYPE constants give values for.
 */
package org.bellalia.common.model;

import java.io.Serializable;

public class SerializablePaint implements Serializable {
	
	private static final long serialVersionUID = 1L;
		 
	public static final String PATH_TYPE_SOLID = "PATH_TYPE_SOLID";
	public static final String PATH_TYPE_DOTED = "PATH_TYPE_DOTED";
	public static final String PATH_TYPE_DASH = "PATH_TYPE_DASH";
	
	public int color;
	public int width;
	public String strokeType;

	
	public SerializablePaint(int color, int width, String pathType) {
		super();
		this.color = color;
		this.width = width;
		this.strokeType = pathType;
	}
	
	/**
	 * Leaves color and width at 0 and strokeType null.
	 */
	public SerializablePaint() {
		super();
	}

}
