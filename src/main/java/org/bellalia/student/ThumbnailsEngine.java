package org.bellalia.student;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.commands.CommandTurboThumbnails;
import org.bellalia.commons.tools.UscObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Sends the current teacher a picture of what the student's screen shows (captureView) every few
 * seconds while connected, and notes the time in "last_connected_time". onConnectedChanged tells
 * each change of the connection (true or false); a CommandTurboThumbnails changes how often, how
 * sharp and how large the pictures are.
 */
public class ThumbnailsEngine {
	static Logger log = LoggerFactory.getLogger(ThumbnailsEngine.class);
	private static final ThumbnailsEngine INSTANCE = new ThumbnailsEngine();

	public View captureView;
	/** Seconds after the last connection during which the student stays in the class it was in. */
	public int prefrence_session_timeout = 300;
	public UscObservable onConnectedChanged = new UscObservable();

	private int interval = 5000;
	private int quality = 40;
	private float scale = 0.25f;
	private boolean connected;
	private Thread thread;

	public static ThumbnailsEngine get() {
		return INSTANCE;
	}

	public synchronized void startThumbnailsEngine() {
		if (thread != null) {
			return;
		}
		prefrence_session_timeout = StudentClassControler.get().sharedPrefrencesAdapter.getInt("prefrence_session_timeout",
				prefrence_session_timeout);
		thread = new Thread(() -> {
			while (true) {
				try {
					boolean now = StudentClassControler.get().isConnectedToATeacher();
					if (now != connected) {
						connected = now;
						onConnectedChanged.notifyObservers(now);
					}
					if (now) {
						StudentClassControler.get().sharedPrefrencesAdapter.putString("last_connected_time",
								String.valueOf(System.currentTimeMillis()));
						sendThumbnail();
					}
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					return;
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}, "thumbnails");
		thread.setDaemon(true);
		thread.start();
	}

	public void setTurbo(CommandTurboThumbnails command) {
		if (command.getInterval() > 0) {
			interval = command.getInterval();
		}
		if (command.getQuality() > 0) {
			quality = command.getQuality();
		}
		if (command.getScale() > 0) {
			scale = command.getScale();
		}
	}

	/** Draws the capture view on the main thread, as views must be, and sends it as JPEG. */
	void sendThumbnail() throws InterruptedException {
		final View view = captureView;
		if (view == null || view.getWidth() == 0) {
			return;
		}
		final Bitmap[] picture = new Bitmap[1];
		final CountDownLatch drawn = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			try {
				int width = Math.max(1, (int) (view.getWidth() * scale));
				int height = Math.max(1, (int) (view.getHeight() * scale));
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				canvas.scale(scale, scale);
				view.draw(canvas);
				picture[0] = bitmap;
			} finally {
				drawn.countDown();
			}
		});
		if (!drawn.await(5, TimeUnit.SECONDS) || picture[0] == null) {
			return;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture[0].compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
		CommandThumbnailStream thumbnail = new CommandThumbnailStream(StudentClassControler.get().getID());
		thumbnail.setImageBytes(jpeg.toByteArray());
		StudentClassControler.get().sendToCurrentTeacher(thumbnail);
	}
}
