package net.sourceforge.zbar;

/**
 * Part of the stand-in for the ZBar barcode reader (a native library no registry serves as a Java
 * package); it reads QR codes with ZXing instead.
 */
public class Image {
	final int width;
	final int height;
	byte[] data;

	/** format: only "Y800" (the grey plane, as a camera's NV21 preview starts with) is read. */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
