package org.bellalia.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * The device's part when the app runs here: Robolectric has made the Application from the
 * manifest; this host starts the launcher activity, creates the activities and services the app
 * asks for, keeps the main looper running in real time, writes a PNG of the screen after each
 * change, reports the top activity as the running task and takes a person's input a line at a time from a file (Surefire gives no standard
 * input). Run with -Dtest=StudentHost; it is left out of the test run.
 *
 * Input lines: "tap ID", "item ID N" (row N of a list), "type ID TEXT", "menu ID", "back", "allow"
 * (the permissions the app asked for last), "quit" (ID is a view's or menu item's id name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudentHost {

	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final File screen = new File(System.getProperty("host.screen", "target/screen.png"));

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("host.seconds", Long.MAX_VALUE / 1000);
		File input = new File(System.getProperty("host.input", "target/host-input.txt"));
		input.getParentFile().mkdirs();
		input.createNewFile();
		System.out.println("host: " + app.getClass().getName() + " started; input from " + input + ", screen in " + screen);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch != null) {
			shadowOf(app).clearNextStartedActivities();
			app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		long end = System.currentTimeMillis() + seconds * 1000;
		long last = System.currentTimeMillis();
		try (BufferedReader in = new BufferedReader(new FileReader(input))) {
			boolean changed = true;
			while (System.currentTimeMillis() < end) {
				String line = in.readLine();
				if (line != null && !line.isBlank()) {
					System.out.println("host> " + line);
					if (line.trim().equals("quit")) break;
					try {
						act(line.trim().split(" ", 3));
					} catch (RuntimeException e) {
						System.out.println("host: " + e);
					}
					changed = true;
				}
				long now = System.currentTimeMillis();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
				last = now;
				changed |= startWhatWasAsked();
				if (changed) writeScreen();
				changed = false;
				if (line == null) Thread.sleep(100);
			}
		}
		while (!activities.isEmpty()) activities.pop().pause().stop().destroy();
	}

	/** Creates the activities and services the app started; drops finished activities. */
	private boolean startWhatWasAsked() throws Exception {
		boolean changed = false;
		ShadowApplication shadow = shadowOf(app);
		Intent intent;
		while ((intent = shadow.getNextStartedService()) != null) {
			Class<? extends Service> type = componentClass(intent);
			if (type != null) Robolectric.buildService(type, intent).create().startCommand(0, 1);
		}
		while ((intent = shadow.getNextStartedActivity()) != null) {
			Class<? extends Activity> type = componentClass(intent);
			if (type == null) continue;
			if (!activities.isEmpty()) activities.peek().pause();
			activities.push(Robolectric.buildActivity(type, intent).setup());
			System.out.println("host: started " + type.getName());
			changed = true;
		}
		while (!activities.isEmpty() && activities.peek().get().isFinishing()) {
			activities.pop().pause().stop().destroy();
			if (!activities.isEmpty()) activities.peek().resume();
			changed = true;
		}
		if (changed && !activities.isEmpty()) {
			RunningTaskInfo task = new RunningTaskInfo();
			task.topActivity = activities.peek().get().getComponentName();
			shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private <T> Class<T> componentClass(Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			component = intent.resolveActivity(app.getPackageManager());
		}
		if (component == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
			System.out.println("host: the app asks for " + String.join(", ",
					intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + "; \"allow\" grants");
			return null;
		}
		if (component == null) {
			System.out.println("host: nothing here handles " + intent);
			return null;
		}
		try {
			return (Class<T>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			System.out.println("host: the app has no class " + component.getClassName());
			return null;
		}
	}

	private void act(String[] words) {
		Activity top = activities.isEmpty() ? null : activities.peek().get();
		switch (words[0]) {
		case "allow":
			ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
					new int[asked.requestedPermissions.length]);
			break;
		case "back":
			Dialog dialog = shownDialog();
			if (dialog != null) dialog.onBackPressed();
			else if (top != null) top.onBackPressed();
			break;
		case "menu":
			shadowOf(top).clickMenuItem(id(words[1]));
			break;
		case "tap":
			view(top, words[1]).performClick();
			break;
		case "item":
			AdapterView<?> list = (AdapterView<?>) view(top, words[1]);
			list.performItemClick(null, Integer.parseInt(words[2]), 0);
			break;
		case "type":
			((TextView) view(top, words[1])).setText(words.length > 2 ? words[2] : "");
			break;
		default:
			System.out.println("host: unknown input " + words[0]);
		}
	}

	private int id(String name) {
		int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
		if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
		if (id == 0) throw new IllegalArgumentException("no id " + name);
		return id;
	}

	/** Looks in the showing dialog first, then in the top activity. */
	private View view(Activity top, String name) {
		int id = id(name);
		Dialog dialog = shownDialog();
		View view = dialog != null ? dialog.findViewById(id) : null;
		if (view == null && top != null) view = top.findViewById(id);
		if (view == null) throw new IllegalArgumentException("no view " + name + " on the screen");
		return view;
	}

	/** The last dialog shown that is still up, if it belongs to the top activity (or to none). */
	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Activity top = activities.isEmpty() ? null : activities.peek().get();
		if (dialog == null || !dialog.isShowing()) return null;
		Context owner = dialog.getContext();
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
		return !(owner instanceof Activity) || owner == top ? dialog : null;
	}

	private void writeScreen() throws IOException {
		View root = activities.isEmpty() ? null : activities.peek().get().getWindow().getDecorView();
		Dialog dialog = shownDialog();
		View over = dialog != null ? dialog.getWindow().getDecorView() : null;
		if (root == null && over == null) return;
		View base = root != null ? root : over;
		if (base.getWidth() == 0) return;
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		base.draw(canvas);
		if (over != null && over != base && over.getWidth() > 0) {
			canvas.drawARGB(100, 0, 0, 0);
			canvas.translate((base.getWidth() - over.getWidth()) / 2f, (base.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
