/*
 * Drives one launched student through its features in order, each step using the connection and
 * the teacher-side record built by the steps before it. Steps include the first start's profile
 * editor, joining, a teacher message, hand raise and lower, battery and user data reports,
 * settings sent by the teacher, the usc.command broadcast, screen thumbnails and a manual
 * reconnect. Where the same command type is already at the teacher, the step counts it first and
 * waits for the count to grow. The second test checks the boot receiver, which starts the service
 * only when start_on_boot is set.
 */
package org.bellalia.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bellalia.common.commands.CommandBatteryChange;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandSendMessage;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.commands.CommandUpdateUserData;
import org.bellalia.commontools.ui.userprofile.UserProfileActivity;
import org.bellalia.commontools.ui.userprofile.UserProfileFragment;
import org.bellalia.student.ui.MainActivity;
import org.bellalia.student.ui.MainMenuActivity;
import org.bellalia.student.ui.MessageDialogActivity;
import org.bellalia.student.ui.PrefsActivity;
import org.bellalia.student.ui.PrefsFragment;
import org.bellalia.teacher.StandInTeacherController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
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
import android.widget.TextView;

import radix.android.activationlib.ActivationDialogGui;

/**
 * The app as the launcher starts it, with the stand-in teacher on this machine. The app starts
 * once a JVM, so the start's jobs follow in one run.
 */
@RunWith(RobolectricTestRunner.class)
public class StudentStartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theStudentStartsJoinsTheTeacherAndActsOnItsCommands() throws Exception {
		// Launch without join: the profile editor and activation dialog checks below must run
		// before the class selector is used.
		RunningStudent student = new RunningStudent().launch();
		ActivityController<MainActivity> main = student.main;
		StandInTeacherController teacher = student.teacher;
		List<Object> atTeacher = student.atTeacher;

		// the main screen, behind the activation dialog
		assertNotNull(main.get().findViewById(R.id.fragment_container_layout));
		// The activation dialog is shown over the main screen at start, so the test finds it among
		// all shown dialogs.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ActivationDialogGui && d.isShowing()));

		// the first start opens the profile editor
		List<Intent> forResult = new ArrayList<>();
		// Each poll takes one started-for-result intent off the queue and keeps it only if its
		// request code is 902; any other start is dropped, and the wait ends at the first match.
		student.waitFor(() -> {
			ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
			if (started != null && started.requestCode == 902) forResult.add(started.intent);
			return !forResult.isEmpty();
		}, "the profile editor");
		assertEquals(UserProfileActivity.class.getName(), forResult.get(0).getComponent().getClassName());

		// it finds the teacher and lists it in the class selector; picking it connects
		student.join();

		// a teacher's message opens the message box
		teacher.send(student.id(), new CommandSendMessage("Open your books"));
		// started() drains the application's queue of activity starts and returns the last
		// MessageDialogActivity start, since the app's startActivity is only recorded and nothing
		// is opened.
		Intent messageBox = student.started(MessageDialogActivity.class);
		// The box is built by hand from the recorded intent, so its text comes from the extras the
		// app put there.
		MessageDialogActivity box = Robolectric.buildActivity(MessageDialogActivity.class, messageBox).setup().get();
		assertEquals("Open your books", ((TextView) box.findViewById(R.id.textViewMessage)).getText().toString());

		// hand raise from the menu, hand down from the buttons
		shadowOf(main.get()).clickMenuItem(R.id.handRaise);
		// atTeacher holds every command the teacher received, so the raise and the lower are told
		// apart by isRaise().
		student.waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()), "the raised hand");
		main.get().findViewById(R.id.buttonHandDown).performClick();
		student.waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandHandRaise && !((CommandHandRaise) c).isRaise()), "the hand down");

		// the battery level and the user's data
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		student.waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandBatteryChange && ((CommandBatteryChange) c).getLevel() == 42), "the battery level");
		// Notifying the profile's image observers triggers a user data upload; the wait only
		// accepts one carrying this student's id.
		UserProfileFragment.onImageChanged.notifyObservers("");
		student.waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandUpdateUserData
				&& student.id().equals(((CommandUpdateUserData) c).getUserData().getId())), "the user data");

		// settings from the teacher, with a message shown as a notification
		CommandSendConfig config = new CommandSendConfig();
		config.addValue("prefrence_session_timeout", 77);
		// The message property goes with the config; the app shows it as a notification while
		// applying prefrence_session_timeout = 77.
		config.properties = new HashMap<String, String>();
		config.properties.put("message", "Settings changed");
		teacher.send(student.id(), config);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		student.waitFor(() -> prefs.getInt("prefrence_session_timeout", 0) == 77, "the setting");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// String.valueOf turns the CharSequence content text (or null, as "null") into a String so
		// equals can compare it.
		student.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
				.anyMatch(n -> "Settings changed".equals(String.valueOf(shadowOf(n).getContentText()))), "the notification");

		// the usc.command broadcast
		app.sendBroadcast(new Intent("usc.command").putExtra("command", "config").putExtra("key", "usc_key").putExtra("value", "5"));
		student.waitFor(() -> prefs.getInt("usc_key", 0) == 5, "the broadcast setting");
		// The menu raise above is already counted, so the wait needs the count to grow past this
		// figure; anyMatch would pass at once.
		int raised = (int) atTeacher.stream().filter(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()).count();
		app.sendBroadcast(new Intent("usc.command").putExtra("command", "hand_raise"));
		student.waitFor(() -> atTeacher.stream().filter(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()).count() > raised,
				"the broadcast hand raise");

		// thumbnails of the screen
		student.waitFor(() -> atTeacher.stream().anyMatch(c -> c instanceof CommandThumbnailStream), "a thumbnail");

		// the settings' manual connect hands the teacher a new handshake
		long handshakes = atTeacher.stream().filter(c -> c instanceof CommandHandshake).count();
		PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		PrefsFragment fragment = (PrefsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		Preference manualConnect = fragment.findPreference("manual_connect");
		manualConnect.getOnPreferenceClickListener().onPreferenceClick(manualConnect);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's custom view holds a group whose first child is the address field, so the
		// test walks two levels down to type into it.
		ViewGroup field = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) field.getChildAt(0)).setText("127.0.0.1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		student.waitFor(() -> atTeacher.stream().filter(c -> c instanceof CommandHandshake).count() > handshakes, "the manual connect");
		// and the link it made stays up: a hand raise after it reaches the teacher
		shadowOf(Looper.getMainLooper()).idle();
		int raisedBefore = (int) atTeacher.stream().filter(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()).count();
		shadowOf(main.get()).clickMenuItem(R.id.handRaise);
		student.waitFor(() -> atTeacher.stream().filter(c -> c instanceof CommandHandRaise && ((CommandHandRaise) c).isRaise()).count() > raisedBefore,
				"the hand raised after the manual connect");

		// screens made and gone leave none of their observers on the controller's init notice
		int observers = StudentClassControler.get().onInitDone.countObservers();
		Robolectric.buildActivity(MainMenuActivity.class).setup().pause().stop().destroy();
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
		assertEquals(observers, StudentClassControler.get().onInitDone.countObservers());
	}

	@Test
	public void bootStartsTheServiceOnlyWhereStartOnBootAsks() {
		// With start_on_boot not set, the boot broadcast must start no service; idle() delivers
		// the broadcast on the main looper before the check.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// commit() writes synchronously, so the receiver sees start_on_boot = true on the next
		// broadcast.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("start_on_boot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(StudentService.class.getName(), service.getComponent().getClassName());
		// A boot start carries bootstart = true, the opposite of the launcher start that launch()
		// checks for false.
		assertTrue(service.getBooleanExtra("bootstart", false));
	}
}
