/*
 * Turns platform bitmaps, typed as Object, into strings and back.
 */
package org.bellalia.common;

public interface IBitmapSerializer {
	public String bitmapToString(Object bitmap);
	public Object stringToBitmap(String bitmapString);
	
}
