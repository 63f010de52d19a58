/*
 * Runs the student's screen viewer against a fake teacher on loopback sockets. A frame server
 * sends one length-prefixed JPEG of a blue 64 by 48 picture; a touch server on port 37766 reads
 * what the viewer sends on a touch. The test waits for the decoded frame and checks its width and
 * colour, taps at 10, 20 and reads the touch message, then recreates the activity and checks that
 * the teacher's stop still finishes it.
 */
package com.bellalia.screenstreamserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenViewTest {

	@Test
	public void theViewerShowsTheTeachersFramesAndSendsTouchesBack() throws Exception {
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLUE);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

		// Port 0 lets the system pick a free frame port, which the intent passes on; the intent
		// carries no touch port, so that one is fixed.
		try (ServerSocket frames = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				ServerSocket touches = new ServerSocket(37766, 1, InetAddress.getLoopbackAddress())) {
			Thread teacher = new Thread(() -> {
				try (Socket viewer = frames.accept()) {
					DataOutputStream out = new DataOutputStream(viewer.getOutputStream());
					// the first frame alone shows
					out.writeInt(jpeg.size());
					out.write(jpeg.toByteArray());
					// Holding the connection open keeps the stream from ending under the viewer;
					// the exception when the viewer leaves is ignored.
					Thread.sleep(20000);
				} catch (Exception e) {
					// the viewer went away
				}
			});
			teacher.setDaemon(true);
			teacher.start();

			Intent intent = new Intent().putExtra("ip", "127.0.0.1").putExtra("port", String.valueOf(frames.getLocalPort()))
					.putExtra("rotate", "0").putExtra("CAN_BACK", "true");
			ActivityController<ScreenViewActivity> controller = Robolectric.buildActivity(ScreenViewActivity.class, intent).setup();

			// The frame arrives over the socket in the background, so the test polls for up to ten
			// seconds instead of idling the looper.
			long end = System.currentTimeMillis() + 10000;
			while (MjpegInputStream.get().getCurrent() == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			Bitmap shown = MjpegInputStream.get().getCurrent();
			assertNotNull(shown);
			assertEquals(64, shown.getWidth());
			int pixel = shown.getPixel(32, 24);
			// JPEG is lossy, so each channel is compared within 30 of pure blue.
			assertEquals(0, Color.red(pixel), 30);
			assertEquals(255, Color.blue(pixel), 30);

			long now = SystemClock.uptimeMillis();
			// A down event at x 10, y 20 makes the viewer connect to the touch server and send its
			// message.
			controller.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
			try (Socket host = touches.accept()) {
				DataInputStream in = new DataInputStream(host.getInputStream());
				// The message is six ints: width, height, orientation, a value of 1 for this down
				// event, then x and y.
				assertEquals(TouchClient.get().width, in.readInt());
				assertEquals(TouchClient.get().height, in.readInt());
				in.readInt(); // orientation
				assertEquals(1, in.readInt());
				assertEquals(10, in.readInt());
				assertEquals(20, in.readInt());
			}

			// turned, the screen is made again and still closes on the teacher's stop
			controller.recreate();
			// The stop goes through a static observable, so it must reach the recreated activity
			// and not only the first.
			ScreenViewActivity.onStop.notifyObservers();
			// Idling the main looper runs what the stop posted before finishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(true, controller.get().isFinishing());
		}
	}
}
