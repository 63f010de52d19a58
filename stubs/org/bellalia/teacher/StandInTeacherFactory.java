package org.bellalia.teacher;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.SharedPrefrencesAdapter;
import org.bellalia.common.UpdaterBase;
import org.bellalia.common.UscFactory;
import org.bellalia.common.VideoManagerBase;
import org.bellalia.common.VncManagerBase;
import org.bellalia.common.net.ConnectionManagerBase;
import org.bellalia.common.net.SimpleConnectionManager;
import org.bellalia.common.net.UdpTransport;
import org.bellalia.commons.tools.UscObservable;
import org.bellalia.teacher.net.TeacherSimpleConnectionManager;

/**
 * Part of the stand-in teacher program (not this project's product: the real teacher program is
 * a server that commands other machines). A plain-JVM UscFactory: settings in memory, the project's
 * TeacherSimpleConnectionManager, UDP that sends where the broadcast_address_prefrences setting
 * says, and video and VNC managers that do nothing.
 */
public class StandInTeacherFactory extends UscFactory {

	/** Settings in memory, seeded from system properties named pref.KEY. */
	public static class MemoryPrefs extends SharedPrefrencesAdapter {
		private final Map<String, Object> values = new ConcurrentHashMap<>();

		public MemoryPrefs() {
			for (String name : System.getProperties().stringPropertyNames()) {
				if (name.startsWith("pref.")) {
					String value = System.getProperty(name);
					values.put(name.substring(5), value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
				}
			}
		}

		private Object get(String key, Object defValue) {
			return values.getOrDefault(key, defValue);
		}

		private void put(String key, Object value) {
			values.put(key, value);
			OnSharedPreferenceChanged.notifyObservers(key);
		}

		@Override
		public String getString(String key, String defValue) {
			return String.valueOf(get(key, defValue));
		}

		@Override
		public void putString(String key, String value) {
			put(key, value);
		}

		@Override
		public int getInt(String key, int defValue) {
			return ((Number) get(key, defValue)).intValue();
		}

		@Override
		public void putInt(String key, int value) {
			put(key, value);
		}

		@Override
		public long getLong(String key, long defValue) {
			return ((Number) get(key, defValue)).longValue();
		}

		@Override
		public void putLong(String key, long value) {
			put(key, value);
		}

		@Override
		public boolean getBoolean(String key, boolean defValue) {
			return Boolean.parseBoolean(String.valueOf(get(key, defValue)));
		}

		@Override
		public void putBoolean(String key, boolean value) {
			put(key, value);
		}
	}

	/** Sends to the broadcast_address_prefrences setting; this JVM has no LAN broadcast of its own. */
	public static class PlainUdpTransport extends UdpTransport {
		public PlainUdpTransport(SimpleConnectionManager manager, int listenPort, int announcePort) {
			super(manager, listenPort, announcePort);
		}

		@Override
		public InetAddress getBroadcastAddress() {
			return InetAddress.getLoopbackAddress();
		}
	}

	/** The stand-in shows no video and runs no VNC. */
	static class NoVideoManager extends VideoManagerBase {
		private UscObservable oncloseVideoPlayer = new UscObservable();

		@Override
		public void init(ClassControlerBase clientControler) {
		}

		@Override
		public String creatVideoCommand() {
			return "";
		}

		@Override
		public String creatScreenViewCommand() {
			return "";
		}

		@Override
		public void showVideoPlayer(String host, Boolean enableAudio, String password, int speed, Map classNotification) {
		}

		@Override
		public void runProcess(String command, String[] cmds) {
		}

		@Override
		public void showVideoPlayer(String vncServerHost, String password, int speed, Map classNotification) {
		}

		@Override
		public void closeVideoPlayer() {
		}

		@Override
		public boolean isVideoPlaying() {
			return false;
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

	static class NoVncManager extends VncManagerBase {
		@Override
		public void init(ClassControlerBase contentLoader) {
		}

		@Override
		public void startVncServer() {
		}

		@Override
		public void startVncViewer(String serverIp, String password, boolean startInViewOnlyMethod, String title, boolean fullscreen) {
		}

		@Override
		public void stopVncServer(String serverIP) {
		}

		@Override
		public void stopVncViewer() {
		}
	}

	@Override
	public SharedPrefrencesAdapter createSharedPrefrencesAdapter() {
		return new MemoryPrefs();
	}

	@Override
	public UpdaterBase createUpdater(String updateUrl, String updateFolder) {
		throw new UnsupportedOperationException("the stand-in teacher does not update itself");
	}

	@Override
	public ConnectionManagerBase createTeacherSimpleConnectionManager(ClassControlerBase controller) {
		return new TeacherSimpleConnectionManager(controller, null);
	}

	@Override
	public UdpTransport createUdpTransport(ConnectionManagerBase manager, int listenPort, int announcePort) {
		return new PlainUdpTransport((SimpleConnectionManager) manager, listenPort, announcePort);
	}

	@Override
	public VncManagerBase createVncManager() {
		return new NoVncManager();
	}

	@Override
	public VideoManagerBase createVideoManager() {
		return new NoVideoManager();
	}

	@Override
	public VideoManagerBase createTeacherVideoManager() {
		return new NoVideoManager();
	}
}
