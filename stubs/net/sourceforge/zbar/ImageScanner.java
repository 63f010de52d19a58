package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in for the ZBar barcode reader (a native library no registry serves as a Java
 * package); it reads QR codes with ZXing instead.
 */
public class ImageScanner {
	private final List<Symbol> results = new ArrayList<Symbol>();

	/** The scan density is ZBar's speed setting; ZXing reads the whole image. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found. */
	public int scanImage(Image image) {
		results.clear();
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
					0, 0, image.width, image.height, false);
			results.add(new Symbol(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText()));
		} catch (NotFoundException e) {
		} catch (Exception e) {
		}
		return results.size();
	}

	public List<Symbol> getResults() {
		return results;
	}
}
