/*
 * Follows the student's screen capture from the teacher's start command into the streaming
 * pipeline and back out on stop. Pipeline shadows GStreamer's native calls and keeps the pipeline
 * description, each pushed frame with its size and the image reader; Screen fills every captured
 * image with green pixels; projection answers as an allowed media projection and records each call
 * made to it. The test checks the permission request, the virtual display's name and size, one
 * whole frame reaching the pipeline, and that stopping ends the projection, marks the helper
 * stopped and removes the display.
 */
package com.bellalia.uscmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bellalia.common.commands.CommandStartVncServer;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import com.bellalia.uscmedia.tools.GstStreamerHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Display;
import android.view.Surface;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ScreenStreamTest.Pipeline.class, ScreenStreamTest.Screen.class })
public class ScreenStreamTest {

	/** GStreamer's native side (not here): the pipeline and the frames it is given are kept. */
	@Implements(GstStreamer.class)
	public static class Pipeline {
		/**
		 * Kept static so the test can read them after the student's threads have run; frames is a
		 * copy-on-write list so pushes and the test's reads can interleave.
		 */
		static String description;
		static final List<byte[]> frames = new CopyOnWriteArrayList<>();
		static String frameSize;
		static ImageReader capture;
		@RealObject
		GstStreamer streamer;

		@Implementation
		protected void nativeInit(String pipeline, String debugStr) {
			description = pipeline;
		}

		@Implementation
		protected static void pushbuffer(long userData, byte[] data, int width, int height, int length, int stride) {
			// Stride is bytes per row: 160 pixels of 4 bytes give 640.
			frameSize = width + "x" + height + ", rows of " + stride;
			frames.add(data);
		}

		@Implementation
		protected void setImageReader(ImageReader imageReader) {
			// The reader is kept so the test can draw into its surface.
			capture = imageReader;
			// The call through Streamer marked Direct runs GstStreamer's own method; a plain call
			// would land in this shadow again.
			reflector(Streamer.class, streamer).setImageReader(imageReader);
		}
	}

	// Reflector view of GstStreamer giving direct access to its real setImageReader.
	@ForType(GstStreamer.class)
	interface Streamer {
		@Direct
		void setImageReader(ImageReader imageReader);
	}

	/** The device's screen as its capture gives it (Robolectric's image reader has no pixels): all green. */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class Screen extends ShadowImageReader.ShadowSurfaceImage {
		@RealObject
		Object image;

		@Implementation
		protected Object nativeCreatePlanes(int planes, int format, long usage) throws Exception {
			// this$0 is the ImageReader enclosing the inner SurfaceImage, read here for its size.
			ImageReader reader = ReflectionHelpers.getField(image, "this$0");
			ByteBuffer pixels = ByteBuffer.allocate(reader.getWidth() * reader.getHeight() * 4);
			while (pixels.hasRemaining()) {
				// Each pixel is red 0, green 0xff, blue 0, alpha 0xff; at 160 by 235 the buffer is
				// 150400 bytes.
				pixels.put(new byte[] { 0, (byte) 0xff, 0, (byte) 0xff });
			}
			// Rewinds so readers start at the first pixel and not at the end the fill left.
			pixels.rewind();
			// SurfacePlane is a hidden inner class, so it is built by reflection from its image,
			// row stride, pixel stride and buffer.
			Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
			Object all = Array.newInstance(plane, 1);
			Array.set(all, 0, ReflectionHelpers.callConstructor(plane, ClassParameter.from(image.getClass(), image),
					ClassParameter.from(int.class, reader.getWidth() * 4), ClassParameter.from(int.class, 4),
					ClassParameter.from(ByteBuffer.class, pixels)));
			return all;
		}
	}

	// Every method name the projection receives, so the test can wait for stop.
	static final List<String> projectionCalls = new CopyOnWriteArrayList<>();

	@Test
	public void theStudentsScreenGoesIntoThePipelineOnceAllowedAndIsGivenBackOnStop() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		// True asks the student to share its screen; the same command with false later ends it.
		student.teacher.send(student.id(), new CommandStartVncServer(true));
		Intent ask = student.started(GetMediaProjectionActivity.class);
		assertEquals("STREAM", ask.getStringExtra("type"));
		// The pipeline is already built before permission is given: 160 by 235, flipped
		// counterclockwise, and encoded by proxyh264enc with the akf=3 setting.
		assertTrue(Pipeline.description, Pipeline.description.contains("width=160,height=235 ! videoconvert ! videoflip method=counterclockwise"));
		assertTrue(Pipeline.description.contains("proxyh264enc akf=3 ! "));

		Activity asking = Robolectric.buildActivity(GetMediaProjectionActivity.class, ask).setup().get();
		// Request code 100 is what the capture permission request was started with.
		IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		Bundle allowed = new Bundle();
		// The result carries the projection binder under the platform's projection extra, as an
		// allowed capture does.
		allowed.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection());
		shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(allowed));
		// Once the result is handled the asking activity closes itself.
		assertTrue(asking.isFinishing());
		DisplayManager displays = (DisplayManager) student.app.getSystemService(Context.DISPLAY_SERVICE);
		// Index 1 is the virtual display made for the capture, index 0 being the default display.
		Display capture = displays.getDisplays()[1];
		// The display's name is the package name with screenstream appended, no separator.
		assertEquals(student.app.getPackageName() + "screenstream", capture.getName());
		Point size = new Point();
		capture.getRealSize(size);
		assertEquals(new Point(160, 235), size);
		assertFalse(GstStreamerHelper.get().stopped);
		// the device draws a frame into the capture
		Surface screen = Pipeline.capture.getSurface();
		// Locking and posting a canvas makes the surface give one image, which the Screen shadow
		// fills with green.
		screen.unlockCanvasAndPost(screen.lockCanvas(null));
		student.waitFor(() -> !Pipeline.frames.isEmpty(), "a frame in the pipeline");
		byte[] frame = Pipeline.frames.get(0);
		// A whole frame is 160 * 235 * 4 = 150400 bytes.
		assertEquals(160 * 235 * 4, frame.length);
		assertEquals("160x235, rows of 640", Pipeline.frameSize);
		// The third byte from the end is the last pixel's green channel, 0xff.
		assertEquals((byte) 0xff, frame[frame.length - 3]);

		student.teacher.send(student.id(), new CommandStartVncServer(false));
		// Stopping happens in the background, so the test waits for the projection's stop call.
		student.waitFor(() -> projectionCalls.contains("stop"), "the capture to be given back");
		assertTrue(GstStreamerHelper.get().stopped);
		// Only the default display is left once the virtual one is released.
		assertEquals(1, displays.getDisplays().length);
	}

	/** The system's answer to an allowed capture: a projection that does what is asked of it. */
	private static Binder projection() {
		// The binder that asBinder returns and that carries the proxy as its local interface.
		Binder binder = new Binder();
		IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (proxy, method, args) -> {
					projectionCalls.add(method.getName());
					// Capability and validity checks answer true; other methods get false or zero
					// for primitive returns and null otherwise, so unplanned calls return without
					// failing.
					switch (method.getName()) {
					case "asBinder":
						return binder;
					case "canProjectVideo":
					case "canProjectSecureVideo":
					case "isValid":
						return true;
					default:
						Class<?> type = method.getReturnType();
						if (type == boolean.class) {
							return false;
						}
						if (type == int.class) {
							return 0;
						}
						return type == long.class ? (Object) 0L : null;
					}
				});
		// attachInterface lets queryLocalInterface hand back the proxy in-process, so no binder
		// transaction is made.
		binder.attachInterface(projection, IMediaProjection.class.getName());
		return binder;
	}
}
