package org.bellalia.student;

import static org.bellalia.teacher.TestClass.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.UscMessage;
import org.bellalia.student.ui.MainActivity;
import org.bellalia.teacher.StandInTeacherController;
import org.bellalia.teacher.TestClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import radix.android.activationlib.ActivationDialogGui;

/**
 * The app as the launcher starts it, with the stand-in teacher on this machine. The student's
 * classes are process-wide singletons, so the app starts once and the jobs follow in one run.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentStartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Object> atTeacher = new CopyOnWriteArrayList<>();

	@Test
	public void theStudentStartsJoinsTheTeacherAndActsOnItsCommands() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		teacher.getConnectionManagerBase().getOnMessageArrived()
				.addObserver((o, message) -> atTeacher.add(((UscMessage) message).getData()));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("prefrence_class_selector_port", TestClass.selectorPort).putInt("prefrence_dest_tcp_port", TestClass.tcpPort).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		startTheServiceItAsked();

		// the main screen, behind the activation dialog
		assertNotNull(main.get().findViewById(R.id.fragment_container_layout));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ActivationDialogGui && d.isShowing()));

		// it finds the teacher and lists it in the class selector; picking it connects
		main.get().findViewById(R.id.buttonClassSelector).performClick();
		ListView teachers = main.get().findViewById(R.id.listViewTeachers);
		waitFor(() -> teachers.getCount() == 1 && teacher.getID().equals(teachers.getItemAtPosition(0)), "the teacher in the list");
		teachers.performItemClick(null, 0, 0);
		waitFor(() -> StudentClassControler.get().isConnectedToATeacher()
				&& Repository.get().getUserById(StudentClassControler.get().getID()) != null, "the teacher to take the handshake");

		// hand raise from the menu
		shadowOf(main.get()).clickMenuItem(R.id.handRaise);
		waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()), "the raised hand");
	}

	private void startTheServiceItAsked() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(StudentService.class.getName())) {
				assertEquals(false, intent.getBooleanExtra("bootstart", true));
				Robolectric.buildService(StudentService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/** Waits while the main thread's queue runs. */
	private void waitFor(java.util.function.BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
