package com.bellalia.kiosk.commons.tools;

/**
 * Turns a policy's image text (Base64) into the platform's image and back.
 */
public interface IImageConverter {
	Object strToImage(String data);

	String ImageToStr(Object image);
}
