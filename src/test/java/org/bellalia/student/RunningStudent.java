package org.bellalia.student;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.bellalia.common.model.Repository;
import org.bellalia.common.net.UscMessage;
import org.bellalia.student.ui.MainActivity;
import org.bellalia.teacher.StandInTeacherController;
import org.bellalia.teacher.TestClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

/**
 * The app as the launcher starts it, with the stand-in teacher on this machine and what reaches
 * the teacher collected. The app's classes are process-wide singletons, so a JVM starts it once
 * (each test class runs in a JVM of its own).
 */
public class RunningStudent {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Object> atTeacher = new CopyOnWriteArrayList<>();
	public StandInTeacherController teacher;
	public ActivityController<MainActivity> main;

	/** Starts the app from its launcher activity, as the device does (the service it asks for too). */
	public RunningStudent launch() throws Exception {
		teacher = TestClass.teacher();
		teacher.getConnectionManagerBase().getOnMessageArrived()
				.addObserver((o, message) -> atTeacher.add(((UscMessage) message).getData()));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt("prefrence_class_selector_port", TestClass.selectorPort).putInt("prefrence_dest_tcp_port", TestClass.tcpPort)
				.putInt("send_command_counter_max", 5).commit();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(StudentService.class.getName())) {
				assertEquals(false, intent.getBooleanExtra("bootstart", true));
				Robolectric.buildService(StudentService.class, intent).create().startCommand(0, 1);
			}
		}
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = main.get().getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		return this;
	}

	/** Picks the teacher in the class selector once it is listed, and waits for the handshake. */
	public RunningStudent join() throws Exception {
		main.get().findViewById(R.id.buttonClassSelector).performClick();
		ListView teachers = main.get().findViewById(R.id.listViewTeachers);
		waitFor(() -> teachers.getCount() == 1 && teacher.getID().equals(teachers.getItemAtPosition(0)), "the teacher in the list");
		teachers.performItemClick(null, 0, 0);
		waitFor(() -> StudentClassControler.get().isConnectedToATeacher()
				&& Repository.get().getUserById(StudentClassControler.get().getID()) != null, "the teacher to take the handshake");
		return this;
	}

	/** Waits until the app's controller has started (its connections and managers). */
	public RunningStudent ready() throws Exception {
		waitFor(() -> StudentClassControler.get().initDone, "the app's start");
		return this;
	}

	/** Installs an app on the device: among the launcher's apps, and startable by its package. */
	public void installApp(String packageName, String activity, String label) {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = packageName;
		launcher.activityInfo.name = activity;
		launcher.activityInfo.nonLocalizedLabel = label;
		launcher.activityInfo.applicationInfo = new ApplicationInfo();
		launcher.activityInfo.applicationInfo.packageName = packageName;
		PackageInfo installed = new PackageInfo();
		installed.packageName = packageName;
		installed.applicationInfo = launcher.activityInfo.applicationInfo;
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.installPackage(installed);
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
		packages.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
	}

	public String id() {
		return StudentClassControler.get().getID();
	}

	/** The first command of this type that reached the teacher, waited for. */
	@SuppressWarnings("unchecked")
	public <T> T arrived(Class<T> type) throws Exception {
		waitFor(() -> atTeacher.stream().anyMatch(type::isInstance), type.getSimpleName() + " at the teacher");
		return (T) atTeacher.stream().filter(type::isInstance).findFirst().get();
	}

	/** The last start of this activity the app asked for, waited for. */
	public Intent started(Class<?> type) throws Exception {
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()), type.getSimpleName());
	}

	/** The last activity start with this action the app asked for, waited for. */
	public Intent startedWith(String action) throws Exception {
		return started(i -> action.equals(i.getAction()), action);
	}

	private Intent started(Predicate<Intent> wanted, String what) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				if (wanted.test(intent)) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		}, what);
		return found[0];
	}

	/** Waits while the main thread's queue runs. */
	public void waitFor(BooleanSupplier condition, String what) throws Exception {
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
