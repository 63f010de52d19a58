/*
 * Converts an Android Bitmap to Base64 text, holding JPEG at quality 40, and back again.
 */
package org.bellalia.common.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.bellalia.common.IBitmapSerializer;

public class BitmapSerializerAndroidImpl implements IBitmapSerializer {

	/**
	 * The conversion is lossy: JPEG drops alpha and detail, so a round trip does not give back the
	 * same pixels. The argument must be an android Bitmap or the cast throws.
	 */
	@Override
	public String bitmapToString(Object bitmap) {
	      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();  
	      ((Bitmap)bitmap).compress(Bitmap.CompressFormat.JPEG, 40, outputStream);
	  	  byte[] encodedBytes= Base64.encode(outputStream.toByteArray(), Base64.DEFAULT);
	      return new String(encodedBytes);
	}
	  
	@Override  
	 public Object stringToBitmap(String encodedString) {
	    // Flag 0 is Base64.DEFAULT, the same as the encoder uses. decodeByteArray returns null for
	    // bytes it cannot decode.
	    byte[] decodedBytes = Base64.decode(encodedString.getBytes(), 0);
	    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
	 }

}
