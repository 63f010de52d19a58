package net.sourceforge.zbar;

/**
 * Part of the stand-in for the ZBar barcode reader (a native library no registry serves as a Java
 * package); it reads QR codes with ZXing instead.
 */
public class Config {
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
