package org.bellalia.host;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The device's part when the app runs here: Robolectric has made the Application from the
 * manifest; this host starts the launcher activity, creates the activities and services the app
 * asks for, keeps the main looper running in real time, writes a PNG of the screen (top activity,
 * its surface views' posts, its topmost dialog, the app's overlay windows) after each change and
 * once a second, gives the camera a picture a person names, prints what
 * it cannot draw (toasts, notifications, a web view's page, finished activities), reports the top
 * activity as the running task and takes a person's input a line at a time from a file (Surefire
 * gives no standard input). Run with -Dtest=StudentHost; it is left out of the test run.
 *
 * Input lines: "tap ID [N]" (the Nth shown view of that id, from 0), "item ID N" (row N of a
 * list), "type ID TEXT", "menu ID", "drag ID X1 Y1 X2 Y2" (a finger's stroke on the screen, from
 * the view's corner), "back", "allow" (the permissions the app asked for last), "launch" (the
 * app's icon), "start CLASS [KEY=VALUE...]", "broadcast ACTION [KEY=VALUE...]", "camera FILE.png"
 * (a back camera showing that image), "quit". ID is a view's or menu item's id name; "-" is the
 * first text field (type) or list (item) on the screen, the showing dialog first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StudentHost.HostSurfaceView.class)
public class StudentHost {

	/** A surface view's surface: what the app posts on it is what the screen shows there. */
	public static class HostSurfaceHolder extends FakeSurfaceHolder {
		/** A display's refresh: a post waits for the next one, as on a device. */
		private static final long FRAME_NANOS = 1_000_000_000L / 60;
		/** Takes the drawing's pixels as they are, clear ones too, so a post replaces what was shown. */
		private static final Paint COPY = new Paint();
		static {
			COPY.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}
		private final Canvas canvas = new Canvas();
		private Bitmap drawing;
		private Canvas showing;
		private Bitmap shown;
		private long lastPost;

		/** As a device's surface, one canvas serves every lock, its state reset. */
		@Override
		public Canvas lockCanvas() {
			if (drawing == null) return null;
			canvas.setBitmap(drawing);
			return canvas;
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		/** Copies the drawing into the one shown bitmap, allocating nothing, at most once a refresh. */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			long wait = lastPost + FRAME_NANOS - System.nanoTime();
			if (wait > 0) SystemClock.sleep(wait / 1_000_000 + 1);
			lastPost = System.nanoTime();
			synchronized (this) {
				showing.drawBitmap(drawing, 0, 0, COPY);
			}
		}

		void create(int width, int height) {
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			showing = new Canvas(shown);
		}

		/** Draws what was last posted; before the first post the shown bitmap is clear and draws nothing. */
		synchronized void drawOn(Canvas screen, int x, int y) {
			screen.drawBitmap(shown, x, y, null);
		}
	}

	@Implements(SurfaceView.class)
	public static class HostSurfaceView extends ShadowSurfaceView {
		private final HostSurfaceHolder holder = new HostSurfaceHolder();

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder() {
			return holder;
		}
	}

	private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final File screen = new File(System.getProperty("host.screen", "target/screen.png"));
	private final Map<WebView, String> pages = new WeakHashMap<>();
	private final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<>());
	private int toasts;
	private int notifications;
	private byte[] cameraFrame;
	private int cameraWidth;
	private int cameraHeight;

	@Test
	public void run() throws Exception {
		long seconds = Long.getLong("host.seconds", Long.MAX_VALUE / 1000);
		File input = new File(System.getProperty("host.input", "target/host-input.txt"));
		input.getParentFile().mkdirs();
		input.createNewFile();
		System.out.println("host: " + app.getClass().getName() + " started; input from " + input + ", screen in " + screen);
		shadowOf(app).clearNextStartedActivities();
		launch();
		long end = System.currentTimeMillis() + seconds * 1000;
		long last = System.currentTimeMillis();
		long written = 0;
		try (BufferedReader in = new BufferedReader(new FileReader(input))) {
			boolean changed = true;
			while (System.currentTimeMillis() < end) {
				String line = in.readLine();
				if (line != null && !line.isBlank()) {
					System.out.println("host> " + line);
					if (line.trim().equals("quit")) break;
					try {
						act(line.trim().split(" ", 3));
					} catch (Exception e) {
						System.out.println("host: " + e);
					}
					changed = true;
				}
				long now = System.currentTimeMillis();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
				last = now;
				changed |= startWhatWasAsked();
				if (top() != null) createSurfaces(top().getWindow().getDecorView());
				feedCamera();
				tellWhatIsNotDrawn();
				if (changed || now - written > 1000) {
					writeScreen();
					written = now;
				}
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
			System.out.println("host: finished " + activities.peek().get().getClass().getName());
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

	private Activity top() {
		return activities.isEmpty() ? null : activities.peek().get();
	}

	private void launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launch != null) app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The intent with the string extras of KEY=VALUE words. */
	private static Intent withExtras(Intent intent, String[] words) {
		if (words.length > 2) {
			for (String extra : words[2].split(" +")) {
				intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
			}
		}
		return intent;
	}

	private void act(String[] words) throws Exception {
		Activity top = top();
		switch (words[0]) {
		case "launch":
			launch();
			break;
		case "start":
			app.startActivity(withExtras(new Intent().setClassName(app, words[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), words));
			break;
		case "broadcast":
			app.sendBroadcast(withExtras(new Intent(words[1]), words));
			break;
		case "camera":
			Bitmap image = BitmapFactory.decodeFile(words[1]);
			cameraWidth = image.getWidth();
			cameraHeight = image.getHeight();
			byte[] grey = new byte[cameraWidth * cameraHeight * 3 / 2];
			for (int y = 0; y < cameraHeight; y++) {
				for (int x = 0; x < cameraWidth; x++) {
					int pixel = image.getPixel(x, y);
					grey[y * cameraWidth + x] = (byte) ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3);
				}
			}
			CameraInfo back = new CameraInfo();
			back.facing = CameraInfo.CAMERA_FACING_BACK;
			ShadowCamera.addCameraInfo(0, back);
			cameraFrame = grey;
			break;
		case "drag":
			int[] origin = new int[2];
			view(top, words[1], View.class, 0).getLocationInWindow(origin);
			String[] at = words[2].split(" +");
			float x1 = origin[0] + Float.parseFloat(at[0]), y1 = origin[1] + Float.parseFloat(at[1]);
			float x2 = origin[0] + Float.parseFloat(at[2]), y2 = origin[1] + Float.parseFloat(at[3]);
			long time = SystemClock.uptimeMillis();
			for (int step = 0; step <= 5; step++) {
				int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				top.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, x1 + (x2 - x1) * step / 5,
						y1 + (y2 - y1) * step / 5, 0));
			}
			break;
		case "allow":
			ShadowActivity.PermissionsRequest asked = shadowOf(top).getLastRequestedPermission();
			shadowOf(app).grantPermissions(asked.requestedPermissions);
			ReflectionHelpers.setField(Activity.class, top, "mHasCurrentPermissionsRequest", false); // the request is answered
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
			view(top, words[1], View.class, words.length > 2 ? Integer.parseInt(words[2]) : 0).performClick();
			break;
		case "item":
			AdapterView<?> list = view(top, words[1], AdapterView.class, 0);
			list.performItemClick(null, Integer.parseInt(words[2]), 0);
			break;
		case "type":
			view(top, words[1], EditText.class, 0).setText(words.length > 2 ? words[2] : "");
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

	/** The Nth shown view of the id (or, for "-", of the type), in the showing dialog first, then in the top activity. */
	private <T extends View> T view(Activity top, String name, Class<T> type, int index) {
		int id = name.equals("-") ? 0 : id(name);
		Dialog dialog = shownDialog();
		List<View> found = new ArrayList<>();
		if (dialog != null) find(dialog.getWindow().getDecorView(), id, type, found);
		if (top != null) find(top.getWindow().getDecorView(), id, type, found);
		if (found.size() <= index) throw new IllegalArgumentException("no view " + name + " " + index + " on the screen");
		return type.cast(found.get(index));
	}

	private static void find(View view, int id, Class<?> type, List<View> found) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (id != 0 ? view.getId() == id : type.isInstance(view)) found.add(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), id, type, found);
		}
	}

	/** The topmost dialog still up that belongs to the top activity (or to none). */
	private Dialog shownDialog() {
		Activity top = top();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			Context owner = dialog.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
			if (dialog.isShowing() && (!(owner instanceof Activity) || owner == top)) return dialog;
		}
		return null;
	}

	/** The app's own windows over the activities and dialogs (the decor views are theirs). */
	private List<View> overlays() {
		List<View> overlays = new ArrayList<>();
		for (View view : ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (!view.getClass().getName().endsWith("DecorView")) overlays.add(view);
		}
		return overlays;
	}

	private static HostSurfaceHolder holder(View surface) {
		return (HostSurfaceHolder) ((HostSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
	}

	/** Gives the surface views on the screen their surface, as the device does once they are laid out. */
	private void createSurfaces(View root) {
		List<View> found = new ArrayList<>();
		find(root, 0, SurfaceView.class, found);
		for (View view : found) {
			if (view.getWidth() == 0 || !surfaces.add(view)) continue;
			HostSurfaceHolder holder = holder(view);
			holder.create(view.getWidth(), view.getHeight());
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	/** Gives the open camera of the top activity a preview frame of the camera's image. */
	private void feedCamera() throws Exception {
		Activity top = top();
		if (cameraFrame == null || top == null) return;
		for (Field field : top.getClass().getDeclaredFields()) {
			if (field.getType() != Camera.class) continue;
			field.setAccessible(true);
			Camera camera = (Camera) field.get(top);
			if (camera == null || !shadowOf(camera).isPreviewing()) continue;
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPreviewSize(cameraWidth, cameraHeight);
			camera.setParameters(parameters);
			shadowOf(camera).invokePreviewCallback(cameraFrame);
		}
	}

	/** Prints new toasts and notifications and the pages web views on the screen have loaded. */
	private void tellWhatIsNotDrawn() {
		List<Toast> shownToasts = shadowOf(app).getShownToasts();
		for (; toasts < shownToasts.size(); toasts++) {
			View view = shownToasts.get(toasts).getView();
			System.out.println("host: toast " + (view != null ? texts(view) : ShadowToast.getTextOfLatestToast()));
		}
		List<Notification> shownNotifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notifications < shownNotifications.size(); notifications++) {
			Bundle extras = shownNotifications.get(notifications).extras;
			System.out.println("host: notification " + extras.get(Notification.EXTRA_TITLE) + ": " + extras.get(Notification.EXTRA_TEXT));
		}
		List<View> roots = overlays();
		if (top() != null) roots.add(top().getWindow().getDecorView());
		for (View root : roots) {
			List<View> webViews = new ArrayList<>();
			find(root, 0, WebView.class, webViews);
			for (View web : webViews) {
				String url = shadowOf((WebView) web).getLastLoadedUrl();
				if (url != null && !url.equals(pages.put((WebView) web, url))) System.out.println("host: web page " + url);
			}
		}
	}

	private static String texts(View view) {
		List<View> found = new ArrayList<>();
		find(view, 0, TextView.class, found);
		StringBuilder texts = new StringBuilder();
		for (View text : found) texts.append(((TextView) text).getText()).append(' ');
		return texts.toString().trim();
	}

	private void writeScreen() throws IOException {
		View root = top() != null ? top().getWindow().getDecorView() : null;
		Dialog dialog = shownDialog();
		View over = dialog != null ? dialog.getWindow().getDecorView() : null;
		if (root == null && over == null) return;
		View base = root != null ? root : over;
		if (base.getWidth() == 0) return;
		Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		base.draw(canvas);
		for (View surface : surfaces) {
			if (!surface.isShown() || surface.getRootView() != base) continue;
			int[] at = new int[2];
			surface.getLocationInWindow(at);
			holder(surface).drawOn(canvas, at[0], at[1]);
		}
		if (over != null && over != base) {
			// a floating window here is as narrow as its padding; the device gives it most of the screen's width
			over.measure(MeasureSpec.makeMeasureSpec(base.getWidth() * 9 / 10, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(base.getHeight(), MeasureSpec.AT_MOST));
			over.layout(0, 0, over.getMeasuredWidth(), over.getMeasuredHeight());
			canvas.drawARGB(100, 0, 0, 0);
			canvas.save();
			canvas.translate((base.getWidth() - over.getWidth()) / 2f, (base.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
			canvas.restore();
		}
		for (View overlay : overlays()) {
			if (overlay.getWidth() == 0) {
				overlay.measure(MeasureSpec.makeMeasureSpec(base.getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(base.getHeight(), MeasureSpec.EXACTLY));
				overlay.layout(0, 0, base.getWidth(), base.getHeight());
			}
			overlay.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream(screen)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
