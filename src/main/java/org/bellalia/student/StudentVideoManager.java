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

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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
	/** From the player's start until it stops ("activity_stoped") or is closed. */
	private volatile boolean playing;
	private BroadcastReceiver playerStopped;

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
		if (playerStopped == null) {
			playerStopped = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					playing = false;
				}
			};
			context().registerReceiver(playerStopped, new IntentFilter("activity_stoped"));
		}
		playing = true;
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
		playing = false;
		context().sendBroadcast(new Intent("usc_stop"));
		oncloseVideoPlayer.notifyObservers();
	}

	/** The player was started and has neither stopped nor been closed. */
	@Override
	public boolean isVideoPlaying() {
		return playing;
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
