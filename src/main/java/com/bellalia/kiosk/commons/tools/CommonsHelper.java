package com.bellalia.kiosk.commons.tools;

/**
 * Platform hooks the shared kiosk entities use; the launcher sets them at init.
 */
public class CommonsHelper {
	public static IImageConverter imageConverterImpl;
}
