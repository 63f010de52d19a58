package org.bellalia.student;

import java.util.Map;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.VideoManagerBase;
import org.bellalia.common.android.IClassConrollerAndroid;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.UscObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bellalia.uscmedia.VideoPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the video or stream the teacher starts in the student's player, full screen and not to be
 * left, and closes it on stop.
 */
public class StudentVideoManager extends VideoManagerBase {
	static Logger log = LoggerFactory.getLogger(StudentVideoManager.class);
	/** The player's pipeline for a media address. */
	static final String PLAY_URI = "playbin uri=%s";

	private ClassControlerBase controller;
	private UscObservable oncloseVideoPlayer = new UscObservable();

	@Override
	public void init(ClassControlerBase controller) {
		this.controller = controller;
	}

	private Context context() {
		return ((IClassConrollerAndroid) controller).getAppContext();
	}

	@Override
	public String creatVideoCommand() {
		return PLAY_URI;
	}

	@Override
	public String creatScreenViewCommand() {
		return PLAY_URI;
	}

	/**
	 * Plays url (a pipeline, or an address the player opens) from host, turned by rotate; the
	 * extras in settings (latency, net_clock_host, session_id, ...) go to the player as they are.
	 */
	@Override
	public void showVideoPlayer(String url, Boolean enableAudio, String host, int rotate, Map settings) throws Exception {
		Intent player = new Intent(context(), VideoPlayer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("host", host).putExtra("rotate", String.valueOf(rotate)).putExtra("CAN_BACK", "false")
				.putExtra("launch_command", url.contains(" ! ") ? url : String.format(PLAY_URI, url));
		if (settings != null) {
			for (Object entry : settings.entrySet()) {
				Map.Entry<?, ?> setting = (Map.Entry<?, ?>) entry;
				Object value = setting.getValue();
				String key = String.valueOf(setting.getKey());
				if (value instanceof Integer) {
					player.putExtra(key, (Integer) value);
				} else if (value instanceof Long) {
					player.putExtra(key, (Long) value);
				} else if (value != null) {
					player.putExtra(key, String.valueOf(value));
				}
			}
		}
		context().startActivity(player);
	}

	@Override
	public void runProcess(String command, String[] cmds) {
		ProcessTools.runAsRootSync(cmds, command);
	}

	/** The student shows no VNC screen; the teacher's screen comes as MJPEG through VncManager. */
	@Override
	public void showVideoPlayer(String vncServerHost, String password, int speed, Map classNotification) {
		log.warn("no VNC viewer on the student: " + vncServerHost);
	}

	@Override
	public void closeVideoPlayer() {
		context().sendBroadcast(new Intent("usc_stop"));
		oncloseVideoPlayer.notifyObservers();
	}

	/** The player is up and has not been stopped. */
	@Override
	public boolean isVideoPlaying() {
		Activity player = VideoPlayer.activity;
		return VideoPlayer.running && player != null && !player.isFinishing() && !player.isDestroyed();
	}

	@Override
	public UscObservable getOncloseVideoPlayer() {
		return oncloseVideoPlayer;
	}

	@Override
	public void setOncloseVideoPlayer(UscObservable onVideoPlayerCloseRequest) {
		oncloseVideoPlayer = onVideoPlayerCloseRequest;
	}
}
