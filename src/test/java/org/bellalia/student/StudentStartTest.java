package org.bellalia.student;

import static org.bellalia.teacher.TestClass.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bellalia.common.commands.CommandBatteryChange;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandSendMessage;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.commands.CommandUpdateUserData;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.UscMessage;
import org.bellalia.commontools.ui.userprofile.UserProfileFragment;
import org.bellalia.student.ui.MainActivity;
import org.bellalia.student.ui.MessageDialogActivity;
import org.bellalia.student.ui.PrefsActivity;
import org.bellalia.student.ui.PrefsFragment;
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
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
				.putInt("prefrence_class_selector_port", TestClass.selectorPort).putInt("prefrence_dest_tcp_port", TestClass.tcpPort)
				.putInt("send_command_counter_max", 5).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		startTheServiceItAsked();
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = main.get().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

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

		String student = StudentClassControler.get().getID();

		// a teacher's message opens the message box
		teacher.send(student, new CommandSendMessage("Open your books"));
		Intent messageBox = waitForActivity(MessageDialogActivity.class);
		MessageDialogActivity box = Robolectric.buildActivity(MessageDialogActivity.class, messageBox).setup().get();
		assertEquals("Open your books", ((TextView) box.findViewById(R.id.textViewMessage)).getText().toString());

		// hand raise from the menu, hand down from the buttons
		shadowOf(main.get()).clickMenuItem(R.id.handRaise);
		waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()), "the raised hand");
		main.get().findViewById(R.id.buttonHandDown).performClick();
		waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandHandRaise && !((CommandHandRaise) c).isRaise()), "the hand down");

		// the battery level and the user's data
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandBatteryChange && ((CommandBatteryChange) c).getLevel() == 42), "the battery level");
		UserProfileFragment.onImageChanged.notifyObservers("");
		waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandUpdateUserData
				&& student.equals(((CommandUpdateUserData) c).getUserData().getId())), "the user data");

		// settings from the teacher, with a message shown as a notification
		CommandSendConfig config = new CommandSendConfig();
		config.addValue("prefrence_session_timeout", 77);
		config.properties = new HashMap<String, String>();
		config.properties.put("message", "Settings changed");
		teacher.send(student, config);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		waitFor(() -> prefs.getInt("prefrence_session_timeout", 0) == 77, "the setting");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> "Settings changed".equals(String.valueOf(shadowOf(n).getContentText()))), "the notification");

		// the usc.command broadcast
		app.sendBroadcast(new Intent("usc.command").putExtra("command", "config").putExtra("key", "usc_key").putExtra("value", "5"));
		waitFor(() -> prefs.getInt("usc_key", 0) == 5, "the broadcast setting");
		int raised = (int) atTeacher.stream().filter(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()).count();
		app.sendBroadcast(new Intent("usc.command").putExtra("command", "hand_raise"));
		waitFor(() -> atTeacher.stream().filter(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()).count() > raised,
				"the broadcast hand raise");

		// thumbnails of the screen
		waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandThumbnailStream), "a thumbnail");

		// the settings' manual connect hands the teacher a new handshake
		long handshakes = atTeacher.stream().filter(c -> c instanceof CommandHandshake).count();
		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		PrefsFragment fragment = (PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		Preference manualConnect = fragment.findPreference("manual_connect");
		manualConnect.getOnPreferenceClickListener().onPreferenceClick(manualConnect);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ViewGroup field = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) field.getChildAt(0)).setText("127.0.0.1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> atTeacher.stream().filter(c -> c instanceof CommandHandshake).count() > handshakes, "the manual connect");
	}

	@Test
	public void bootStartsTheServiceOnlyWhereStartOnBootAsks() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_on_boot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(StudentService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getBooleanExtra("bootstart", false));
	}

	private Intent waitForActivity(Class<?> type) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (intent.getComponent().getClassName().equals(type.getName())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		}, type.getSimpleName());
		return found[0];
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
