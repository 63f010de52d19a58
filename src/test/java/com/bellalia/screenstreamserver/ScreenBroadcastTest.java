/*
 * Checks under Robolectric that a forced screen view from the teacher opens the student's viewer
 * activity with the teacher's address, port and rotation and no way back, starts nothing more on a
 * second run while showing, and stops on request. AndroidStudent gives VncManager a controller
 * whose app context is the test application, so started activities can be read from that
 * application's shadow.
 */
package com.bellalia.screenstreamserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.common.android.IClassConrollerAndroid;
import org.bellalia.common.android.VncManager;
import org.bellalia.student.ForceCommandScreenView;
import org.bellalia.teacher.TestStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bellalia.wb.WBManagerBase;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

@RunWith(RobolectricTestRunner.class)
public class ScreenBroadcastTest {

	/** The student's controller as the Android parts see it: its context is the app's. */
	static class AndroidStudent extends TestStudent implements IClassConrollerAndroid {
		AndroidStudent() {
			super("viewer", "127.0.0.1");
		}

		/**
		 * Activities started through this context are the ones the shadow application records.
		 */
		public Context getAppContext() {
			return RuntimeEnvironment.getApplication();
		}

		public void setAppContext(Context appContext) {
		}

		public Handler getServiceHandler() {
			return null;
		}

		public Service getService() {
			return null;
		}

		public void setService(Service service) {
		}

		public void handleCommandLine(Bundle extras) {
		}

		public void handleTestCommand(Bundle message) {
		}

		public SharedPreferences getSharedPreferences() {
			return null;
		}

		public Activity getActivity() {
			return null;
		}

		public boolean isPlayVersion() {
			return false;
		}

		public void exit() {
		}

		public WBManagerBase getWBManager() {
			return null;
		}
	}

	@Test
	public void aForcedScreenViewShowsTheViewerOnceUntilStopped() {
		Application app = RuntimeEnvironment.getApplication();
		// The manager is given the controller before the view runs, so the viewer is started on
		// the test application.
		VncManager.get().init(new AndroidStudent());
		// The address, port and rotation given here are the values checked on the started intent
		// below.
		ForceCommandScreenView view = new ForceCommandScreenView("127.0.0.1", "37755", "C256", true, 90);
		assertFalse(view.isRunning());

		view.run();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("127.0.0.1", started.getStringExtra("ip"));
		assertEquals("37755", started.getStringExtra("port"));
		assertEquals("90", started.getStringExtra("rotate"));
		// The viewer is started with going back turned off.
		assertEquals("false", started.getStringExtra("CAN_BACK"));
		assertTrue(view.isRunning());

		// A second run while the view is running starts nothing, so no further intent is queued.
		view.run();
		assertNull(shadowOf(app).getNextStartedActivity());

		view.stop();
		assertFalse(view.isRunning());
	}
}
