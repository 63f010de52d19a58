package com.bellalia.uscmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.bellalia.uscmedia.tools.GstStreamerHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.view.Display;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenStreamTest.Pipeline.class)
public class ScreenStreamTest {

	/** GStreamer's native side (not here): the pipeline it is given is kept. */
	@Implements(GstStreamer.class)
	public static class Pipeline {
		static String description;

		@Implementation
		protected void nativeInit(String pipeline, String debugStr) {
			description = pipeline;
		}
	}

	static final List<String> projectionCalls = new CopyOnWriteArrayList<>();

	@Test
	public void theStudentsScreenIsCapturedForThePipelineOnceAllowedAndGivenBackOnStop() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		student.teacher.send(student.id(), new CommandStartVncServer(true));
		Intent ask = student.started(GetMediaProjectionActivity.class);
		assertEquals("STREAM", ask.getStringExtra("type"));
		assertTrue(Pipeline.description, Pipeline.description.contains("width=160,height=235 ! videoconvert ! videoflip method=counterclockwise"));
		assertTrue(Pipeline.description.contains("proxyh264enc akf=3 ! "));

		Activity asking = Robolectric.buildActivity(GetMediaProjectionActivity.class, ask).setup().get();
		IntentForResult request = shadowOf(asking).getNextStartedActivityForResult();
		assertEquals(100, request.requestCode);
		Bundle allowed = new Bundle();
		allowed.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection());
		shadowOf(asking).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(allowed));
		assertTrue(asking.isFinishing());
		DisplayManager displays = (DisplayManager) student.app.getSystemService(Context.DISPLAY_SERVICE);
		Display capture = displays.getDisplays()[1];
		assertEquals(student.app.getPackageName() + "screenstream", capture.getName());
		Point size = new Point();
		capture.getRealSize(size);
		assertEquals(new Point(160, 235), size);
		assertFalse(GstStreamerHelper.get().stopped);

		student.teacher.send(student.id(), new CommandStartVncServer(false));
		student.waitFor(() -> projectionCalls.contains("stop"), "the capture to be given back");
		assertTrue(GstStreamerHelper.get().stopped);
		assertEquals(1, displays.getDisplays().length);
	}

	/** The system's answer to an allowed capture: a projection that does what is asked of it. */
	private static Binder projection() {
		Binder binder = new Binder();
		IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
				new Class<?>[] { IMediaProjection.class }, (proxy, method, args) -> {
					projectionCalls.add(method.getName());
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
		binder.attachInterface(projection, IMediaProjection.class.getName());
		return binder;
	}
}
