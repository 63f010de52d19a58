package org.bellalia.student.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import android.hardware.Camera;
import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class QRScanTest {

	@Test
	public void aClassCodeInTheCameraFrameChangesClass() throws Exception {
		// ready() only waits for the controller's start; no teacher is needed, since the scan
		// changes a local preference.
		RunningStudent student = new RunningStudent().launch().ready();
		// the screen paused once, as when the person looks away, still scans on its return
		QRActivity scanner = Robolectric.buildActivity(QRActivity.class).setup().pause().resume().get();
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// The preview size must match the frame's 200 × 200 so the scanner reads the buffer with
		// the right width and height.
		parameters.setPreviewSize(200, 200);
		camera.setParameters(parameters);

		scanner.previewCb.onPreviewFrame(frame("https://example.org", 200), camera);
		assertFalse(scanner.isFinishing());

		scanner.previewCb.onPreviewFrame(frame("usc://4321", 200), camera);
		assertTrue(scanner.isFinishing());
		assertEquals(4321, PreferenceManager.getDefaultSharedPreferences(student.app).getInt("prefrence_class_local_discovery_port", 0));
	}

	/** A camera's grey plane (Y800) showing the QR code of text. */
	private static byte[] frame(String text, int size) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
		// The buffer has the size of a YUV 4:2:0 preview frame: 200 × 200 × 3 / 2 = 60000 bytes,
		// of which the first 40000 are the grey plane and the rest stay 0.
		byte[] grey = new byte[size * size * 3 / 2];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Pixel (x, y) sits at y × size + x, so (10, 2) is byte 410; dark modules become 0
				// and light ones 255.
				grey[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
			}
		}
		return grey;
	}
}
