package net.sourceforge.zbar;

/**
 * Part of the stand-in for the ZBar barcode reader (a native library no registry serves as a Java
 * package); it reads QR codes with ZXing instead.
 */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
