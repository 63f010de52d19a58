/*
 * Checks that the bitmap serializer turns a bitmap into a string and back into an image of the
 * same size and colour. It also checks that text which holds no image gives null rather than an
 * error. Native graphics mode makes the encoding and decoding real, so the pixels can be checked.
 */
package org.bellalia.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Color;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapSerializerAndroidImplTest {

	@Test
	public void aBitmapTravelsAsTextAndComesBackAsAnImage() {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		BitmapSerializerAndroidImpl serializer = new BitmapSerializerAndroidImpl();

		// stringToBitmap is declared to return a plain object, so the result has to be cast back
		// to a Bitmap.
		Bitmap back = (Bitmap) serializer.stringToBitmap(serializer.bitmapToString(bitmap));

		assertEquals(40, back.getWidth());
		assertEquals(30, back.getHeight());
		int pixel = back.getPixel(20, 15);
		// The colour is checked against ranges rather than exact equality, which leaves room for
		// an encoding that loses a little.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
	}

	@Test
	public void textThatIsNoImageGivesNull() {
		// The input is text that is not an image; the serializer must answer with null and not
		// throw.
		assertNull(new BitmapSerializerAndroidImpl().stringToBitmap("bm90IGFuIGltYWdl"));
	}
}
