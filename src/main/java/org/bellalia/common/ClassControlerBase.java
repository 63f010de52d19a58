/*
 * Provides the shared controller logic for the teacher and student sides. initAsyncOnce builds a
 * daemon thread pool, prepares the storage directories and preferences, then runs init on that
 * pool. init assigns the id, creates the video and VNC managers, wires observers onto the
 * connection manager, connects, and schedules a live-update check before raising onInitDone.
 * Discovery, keep-alive timeout, connection-loss and message events from the connection manager
 * update the Repository singleton of known clients, and incoming configuration commands are
 * written into the shared preferences adapter. uscFactory and the connection manager must be set
 * before initAsyncOnce, because init and initObservers use both.
 */
package org.bellalia.common;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.radix.activation.ActivationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandStreamerSetBitrate;
import org.bellalia.common.commands.StreamCommand;
import org.bellalia.common.commands.StreamerCommand;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.Announcement;
import org.bellalia.common.net.ConnectionManagerBase;
import org.bellalia.common.net.TeacherAnnouncement;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.teacher.ConnectionsLimiterManger;
import org.bellalia.commons.tools.NamedRunnable;
import org.bellalia.commons.tools.UscObservable;
import org.bellalia.commons.tools.WriteEventData;

/**
 * Base class for all controllers types (teacher and student)
 * 
 */
public abstract class ClassControlerBase {
	public final static String TYPE_STUDENT = "STUDENT";
	public final static String TYPE_TEACHER = "TEACHER";

	/**
	 * Created by the factory in initAsyncOnce and null until then, so the update check and config
	 * handling depend on that call having run.
	 */
	public SharedPrefrencesAdapter sharedPrefrencesAdapter;
	static Logger log = LoggerFactory.getLogger(ClassControlerBase.class);
	/**
	 * Starts empty rather than null, so getName falls back to the os.hostname system property only
	 * after setName(null).
	 */
	String name = "";
	public UscFactory uscFactory;
	String type;
	public String id;
	public String localAddress;
	/**
	 * These paths are filled in by initStorage, so their getters return null before initAsyncOnce
	 * has run.
	 */
	private String STORAGE_DEF_DIR;
	private String STORAGE_DATA_DIR;
	private String STORAGE_DOWNLOADS_DIR;
	/**
	 * Cached pool of daemon threads created in initAsyncOnce; stop calls shutdownNow on it and
	 * nothing recreates it, so tasks can only be submitted between those two calls.
	 */
	private ExecutorService threadExecutor;
	ConnectionManagerBase connectionManagerBase;
	public ConnectionsLimiterManger connectionsLimiterManger;
	public ActivationManager activationManager;
	public boolean isFileTransfer;

	public UscFactory getUscFactory() {
		return uscFactory;
	}

	private VncManagerBase vncManager;

	protected VideoManagerBase videoManager;

	public VideoManagerBase getVideoManager() {
		return videoManager;
	}

	/**
	 * Static, so one serializer is shared by every controller in the process.
	 */
	public static IBitmapSerializer bitmapSerializer;
	protected UscObservable onDisconnectedUserDiscoverd = new UscObservable();
	/**
	 * Serialises discovery handling so that two announcements are not checked and added to the
	 * Repository at the same time.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	protected UscObservable onActivityResult = new UscObservable();
	public UscObservable onIdChanged = new UscObservable();
	public UscObservable onBatteryChanged = new UscObservable();
	UscObservable onLocalPortChanged = new UscObservable();
	private String STORAGE_TEMP_DIR;
	public UscObservable onInitDone = new UscObservable();
	public boolean initDone = false;

	public UscObservable getOnDisconnectedUserDiscoverd() {
		return onDisconnectedUserDiscoverd;
	}

	public void setOnDisconnectedUserDiscoverd(UscObservable onDisconnectedUserDiscoverd) {
		this.onDisconnectedUserDiscoverd = onDisconnectedUserDiscoverd;
	}

	public UscObservable getOnLocalPortChanged() {
		return onLocalPortChanged;
	}

	public void setOnLocalPortChanged(UscObservable onLocalPortChanged) {
		this.onLocalPortChanged = onLocalPortChanged;
	}

	public UscObservable getOnIdChanged() {
		return onIdChanged;
	}

	public void setOnIdChanged(UscObservable onIdChanged) {
		this.onIdChanged = onIdChanged;
	}

	public ConnectionsLimiterManger getConnectionsLimiterManger() {
		return connectionsLimiterManger;
	}

	public void setConnectionsLimiterManger(ConnectionsLimiterManger connectionsLimiterManger) {
		this.connectionsLimiterManger = connectionsLimiterManger;
	}

	public UscObservable getOnActivityResult() {
		return onActivityResult;
	}

	public void setOnActivityResult(UscObservable onActivityResult) {
		this.onActivityResult = onActivityResult;
	}

	/**
	 * Returns the os.hostname system property only when name is null, which happens only after
	 * setName(null).
	 */
	public String getName() {
		if (name == null)
			return System.getProperty("os.hostname");

		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public abstract String getMessage(String key);

	public ExecutorService getThreadExecutor() {
		return threadExecutor;
	}

	public void stop() {
		threadExecutor.shutdownNow();
	}

	public abstract String getFilesDir();

	public abstract boolean isNetworkAvailable();

	public abstract String getStorageDefDir();

	public abstract String getStorageDownloadsDefDir();

	public abstract String getOrGenerateID();

	public abstract void ping(String ip);

	public abstract String getMD5Sum(String fileName);

	public abstract String getPID();

	public abstract void doWifiLock();

	public abstract void send(CommandBase obj);

	public abstract void stopDeamons();

	public abstract void initPrefs();

	public abstract Announcement updateAnnouncement(Announcement a);

	protected abstract void notifyUser(String text);

	protected abstract boolean isClientActivation();

	public abstract int getActivationClientsCount();

	public void setActivationManager(ActivationManager activationManager) {
		this.activationManager = activationManager;
	}

	/**
	 * Order matters: storage must exist and preferences must be loaded before init runs, because
	 * init starts the update check, which reads preferences and uses the temp directory. Only the
	 * pool, storage and preferences are set up on the calling thread; init runs on the pool, and
	 * any exception from it is only logged.
	 */
	public void initAsyncOnce() {
		log.info("starting class controller async...");
		Runtime.getRuntime().availableProcessors();
		threadExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory());

		initStorage();

		sharedPrefrencesAdapter = uscFactory.createSharedPrefrencesAdapter();
		initPrefs();

		threadExecutor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					init();
					ClassControlerBase.log.info("starting controller: " + toString());
				} catch (Exception e) {
					log.error("", e);
				}
			}
		});

	}

	public void startListen() {
		connectionManagerBase.connect();
	}

	/**
	 * Exceptions from the VNC manager, observers or connect propagate out of here; when run from
	 * initAsyncOnce they are logged, and initDone stays false with onInitDone never notified.
	 */
	public void init() {
		try {

			// Installs a process-wide handler so that uncaught exceptions from any thread,
			// including the daemon pool, go to the log.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				public void uncaughtException(Thread th, Throwable ex) {
					log.error("Uncaught Exception in thread " + th.getName(), ex);
				}
			});

		} catch (Exception e) {
			log.error("", e);
		}

		this.id = getOrGenerateID();
		initVideoManager();
		vncManager = uscFactory.createVncManager();
		this.vncManager.init(this);

		// Observers are attached before startListen connects, so events raised once connected
		// reach these handlers.
		initObservers();
		startListen();
		doWifiLock();
		checkLiveUpdate();
		ChatManager.get().init(this);
		try {
			// initDone is set before observers are notified, so a listener that checks the flag
			// sees true.
			initDone = true;
			onInitDone.notifyObservers();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Skips the check entirely when there is no network; otherwise the check and install run on
	 * the pool, not on the caller's thread.
	 */
	public void checkLiveUpdate() {
		try {
			if (!isNetworkAvailable())
				return;

			this.threadExecutor.execute(new DoUpdateCheckAndInstall(getPID()));

		} catch (Exception e) {
			log.error("", e);
		}
	}

	public abstract int getCurrentVersion() throws Exception;

	/**
	 * Runs at most one update check per configured period, recording the check time in
	 * preferences, then picks one of two base addresses at random for the updater.
	 */
	class DoUpdateCheckAndInstall implements Runnable {
		String pid;

		public DoUpdateCheckAndInstall(String pid) {
			this.pid = pid;
		}

		@Override
		public void run() {
			try {
				long now = Calendar.getInstance().getTimeInMillis();
				long lastUpdate = sharedPrefrencesAdapter.getLong(SharedPrefrencesAdapter.LAST_LIVE_UPDATE_CHECK, 0);
				long liveUpdatePeriodMinimum = sharedPrefrencesAdapter.getLong(SharedPrefrencesAdapter.MIN_LIVE_UPDATE_CHECK, 1000 * 60 * 60 * 24);

				log.debug("checking if update is needed");

				// Default period is 1000*60*60*24 = 86,400,000 ms, one day; e.g. last check at
				// 1,000 and now at 50,000,000 gives 49,999,000, which is less, so the check is
				// skipped.
				if (now - lastUpdate < liveUpdatePeriodMinimum) {
					log.debug("last update was in :" + lastUpdate + " , will not update");
					return;
				}

				// The timestamp is saved before the update runs, so a check that fails later still
				// counts and is not retried until the period passes again.
				sharedPrefrencesAdapter.putLong(SharedPrefrencesAdapter.LAST_LIVE_UPDATE_CHECK, now);
				int versionCode = getCurrentVersion();
				String defAddress = "https://www.vendor.example/android/update/usc/" + versionCode;
				String defAddress2 = "https://www.vendor.example/android/update/usc/" + versionCode;
				
				String updateAddress = sharedPrefrencesAdapter.getString("update_address_preference", "");
				String updateAddress2 = sharedPrefrencesAdapter.getString("update_address_preference2", "");
				
				// A non-empty preference value replaces the built-in base address; empty or
				// missing values keep the default.
				if (StringUtils.isNotEmpty(updateAddress)) {
					defAddress = updateAddress;
				} 
				
				if (StringUtils.isNotEmpty(updateAddress2)) {
					defAddress2 = updateAddress2;
				} 
				
				
				// pick one of the two update addresses at random
				int index =new Random().nextInt(2);
				
				// Only defAddress2 reaches the updater, so index 0 copies address a into it and
				// index 1 keeps address b.
				if(index == 0){
					log.debug("using update base uri a: " + defAddress);
					defAddress2 = defAddress;
				}else{
					log.debug("using update base uri b: " + defAddress2);
				}

				
				// The updater downloads into the temp directory, which initStorage empties on each
				// start.
				UpdaterBase updater = uscFactory.createUpdater(defAddress2, getStorageTempDir());
				updater.checkAndUpdate();

			} catch (Exception e) {
				log.error("", e);
			}
		}

	}

	/**
	 * Failures are logged, not thrown, so init continues even if videoManager is null or only
	 * partly initialised.
	 */
	public void initVideoManager() {
		try {
			videoManager = uscFactory.createVideoManager();
			videoManager.init(this);
		} catch (Exception e) {
			log.error("", e);
		}

	}

	/**
	 * Creates the default, downloads and data directories when missing; data and temp are
	 * subdirectories of the default directory.
	 */
	private void initStorage() {
		STORAGE_DEF_DIR = getStorageDefDir();

		// ensure directories exists
		File f = new File(STORAGE_DEF_DIR);
		if (!f.exists()) {
			f.mkdirs();
		}

		STORAGE_DOWNLOADS_DIR = getStorageDownloadsDefDir();
		// ensure directories exists
		f = new File(STORAGE_DOWNLOADS_DIR);
		if (!f.exists()) {
			f.mkdirs();
		}

		STORAGE_DATA_DIR = this.STORAGE_DEF_DIR + "/data";
		// ensure directories exists
		f = new File(STORAGE_DATA_DIR);
		// mkdirs on an existing directory simply returns false, so no exists check is needed here.
		f.mkdirs();

		this.STORAGE_TEMP_DIR = this.STORAGE_DEF_DIR + "/temp";
		
		try{
			f = new File(STORAGE_TEMP_DIR);
			// Deleting first discards files left from an earlier run; a failed delete is only
			// logged and the directory is still recreated below.
			if(f.exists())
				FileUtils.deleteDirectory(f);
		}catch (IOException e) {
			log.error("", e);	
		}
		
		f = new File(STORAGE_TEMP_DIR);
		f.mkdirs();
	}

	public String getDownloadsDir() {
		return STORAGE_DOWNLOADS_DIR;
	}

	public String getStorageDir() {
		return STORAGE_DEF_DIR;
	}

	public String getStorageDataDir() {
		return STORAGE_DATA_DIR;
	}

	public String getStorageTempDir() {
		return STORAGE_TEMP_DIR;
	}

	public void initObservers() {
		this.getConnectionManagerBase().getOnUserKeepAliveTimeOut().addObserver(new Observer() {
			@Override
			public void update(Observable obj, Object userAnouncement) {
				// Keep-alive timeouts deliver an Announcement, while connection loss below
				// delivers the client id as a String; both remove that client from the Repository.
				Announcement deadUser = (Announcement) userAnouncement;
				Repository rep = Repository.get();
				rep.removeStudent(deadUser.getId());
			}
		});

		this.getConnectionManagerBase().getOnConnectionLost().addObserver(new Observer() {
			@Override
			public void update(Observable obj, Object userAnouncement) {
				Repository rep = Repository.get();
				rep.removeStudent((String) userAnouncement);
			}
		});

		this.getConnectionManagerBase().getOnUserDiscovered().addObserver(new Observer() {
			@Override
			public void update(Observable obj, Object userAnouncement) {
				try {
					// Waits up to 60 seconds for the lock and drops the announcement with a
					// warning on timeout; the finally unlocks only when this thread actually holds
					// the lock, since tryLock may have failed or been interrupted.
					if (lock.tryLock(60, TimeUnit.SECONDS)) {
						doOnUserDiscovered((Announcement) userAnouncement);
					} else {
						log.warn("lock timedout after 5 seconds");
					}

				} catch (InterruptedException e) {
					log.error("", e);
				} finally {
					if (lock.isHeldByCurrentThread()) {
						lock.unlock();
					}
				}

			}
		});

		this.getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer() {
			@Override
			public void update(Observable obj, Object userAnouncement) {
				handleMessageArrived((UscMessage) userAnouncement);
			}
		});

	}

	/**
	 * Removes the announced client from the Repository if it is listed; unknown ids are ignored.
	 */
	protected void doOnIrrelevantUserDiscovered(Announcement userAnouncement) {
		ClientMetaDataBase stdMetaData = Repository.get().getUserById(userAnouncement.getId());
		if (stdMetaData == null)
			return;
		Repository.get().removeStudent(stdMetaData.getId());
	}

	/**
	 * Teachers ignore discovery. For a student, a known client has its limit header refreshed and,
	 * if already connected, nothing more happens; otherwise a fresh ClientMetaDataBase is built
	 * and, depending on activation, either added to the Repository with
	 * onDisconnectedUserDiscoverd notified or removed.
	 */
	protected void doOnUserDiscovered(Announcement userAnouncement) {
		if (this.isTeacher())
			return;

		ClientMetaDataBase cmd = Repository.get().getUserById(userAnouncement.getId());
		if (cmd != null) {
			// The limit header is normalised to two values: "full" matched case-insensitively,
			// anything else becomes "available"; e.g. "FULL" gives full and "open" gives
			// available.
			if (userAnouncement.getHeaders().containsKey("limit")) {
				if (StringUtils.equalsIgnoreCase((CharSequence) userAnouncement.getHeaders().get("limit"), "full")) {
					Repository.get().getUserById(userAnouncement.getId()).headers.put("limit", "full");
				} else {
					Repository.get().getUserById(userAnouncement.getId()).headers.put("limit", "available");
				}
			}
			// if we connected to this client already - we avoid adding it again
			if (this.connectionManagerBase.isClientConnected(cmd)) {
				return;
			}
		}

		// Passes the announcement id as both the second and third arguments, as createUserData
		// does with the controller's own id.
		UserData stdUserData = new UserData(userAnouncement.getType(), userAnouncement.getId(), userAnouncement.getId());

		if (userAnouncement instanceof TeacherAnnouncement) {
			// Only teacher announcements carry a discovery port and an optional OS header.
			stdUserData.setLocalDiscoveryPort(((TeacherAnnouncement) userAnouncement).getLocalDiscoveryListenPort());
			if (userAnouncement.getHeaders().containsKey("OS")) {
				stdUserData.setOs(userAnouncement.getHeaders().get("OS"));
			}
		}


		String ipAddress = StringUtils.replace(userAnouncement.getInetAddress().toString(), "/", "");
		// does not exists, we will add it

		ClientMetaDataBase studentClientMetaData = uscFactory.createClientMetaDataBase(stdUserData, ipAddress);
		if (userAnouncement.getHeaders().containsKey("limit")) {
			if (StringUtils.equalsIgnoreCase((CharSequence) userAnouncement.getHeaders().get("limit"), "full")) {
				studentClientMetaData.headers.put("limit", "full");
			} else {
				studentClientMetaData.headers.put("limit", "available");
			}
		}

		// With client activation on, only clients whose announcement carried a limit header are
		// listed; any others are removed from the Repository.
		if (isClientActivation()) {
			if (studentClientMetaData.headers != null && studentClientMetaData.headers.containsKey("limit")) {
				Repository.get().addStudent(studentClientMetaData);
				onDisconnectedUserDiscoverd.notifyObservers(studentClientMetaData);
			} else {
				Repository.get().removeStudent(studentClientMetaData.getId());
			}
		} else {
			Repository.get().addStudent(studentClientMetaData);
			onDisconnectedUserDiscoverd.notifyObservers(studentClientMetaData);
		}

	}

	/**
	 * Only config and streamer commands are handled here; other payloads are ignored, and any
	 * exception is logged so that one bad message doesn't escape the observer.
	 */
	protected void handleMessageArrived(UscMessage obj) {
		try {
			if (obj.getData() instanceof CommandSendConfig) {
				handleSendConfig(obj);
			} else if (obj.getData() instanceof StreamerCommand) {
				handleStreamerCommand((StreamerCommand) obj.getData());
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Only the set-bitrate command is recognised, and it is only logged.
	 */
	private void handleStreamerCommand(StreamerCommand sc) {
		if (sc instanceof CommandStreamerSetBitrate) {
			CommandStreamerSetBitrate cssbr = (CommandStreamerSetBitrate) sc;
			log.debug("new bitrate: " + cssbr.getBitrate());
		}
	}

	/**
	 * Each config value is stored according to its runtime type; values of other types, such as
	 * Double or nested maps, are skipped. Any property whose key is "message", compared ignoring
	 * case, is then shown to the user.
	 */
	private void handleSendConfig(UscMessage obj) throws JsonParseException, JsonMappingException, IOException {
		CommandSendConfig sc = (CommandSendConfig) obj.getData();
		for (Map.Entry<String, Object> entry : sc.getConfigs().entrySet()) {

			String key = entry.getKey();
			Object val = entry.getValue();

			if (val instanceof Integer) {
				sharedPrefrencesAdapter.putInt(key, (Integer) val);
			} else if (val instanceof String) {
				sharedPrefrencesAdapter.putString(key, val.toString());
			} else if (val instanceof Boolean) {
				sharedPrefrencesAdapter.putBoolean(key, (Boolean) val);
			} else if (val instanceof Long) {
				sharedPrefrencesAdapter.putLong(key, (Long) val);
			}
		}
		if (sc.properties != null) {
			@SuppressWarnings("unchecked")
			Set<Map.Entry> set = sc.properties.entrySet();
			for (@SuppressWarnings("rawtypes")
			Map.Entry entry : set) {
				if (entry.getKey().toString().equalsIgnoreCase("message")) {
					this.notifyUser(entry.getValue().toString());
				}
			}
		}
	}

	/**
	 * Uses the controller id for both id arguments, so getType and getID must already be set.
	 */
	public UserData createUserData() {
		return new UserData(this.getType(), this.getID(), this.getID());
	}

	/**
	 * Connects like startListen but logs the controller first.
	 */
	public void start() {
		log.info("starting controller: " + toString());

		connectionManagerBase.connect();
	}

	public ConnectionManagerBase getConnectionManagerBase() {
		return connectionManagerBase;
	}

	public void setConnectionManagerBase(ConnectionManagerBase conn) {
		this.connectionManagerBase = conn;
	}

	public String getID() {
		return this.id;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + " [id=" + this.id + ", name=" + this.name + "]";
	}

	public String getType() {
		return this.type;
	}

	public void send(String ip, Object payload) throws Exception {
		connectionManagerBase.send(ip, payload);
	}

	public void send(ArrayList<String> ips, CommandBase payload) {
		connectionManagerBase.send(ips, payload);
	}

	public void sendSync(ArrayList<String> ips, CommandBase payload) throws Exception {
		connectionManagerBase.sendSync(ips, payload);
	}

	public void sendSyncLong(ArrayList<String> ips, CommandBase payload) throws Exception {
		connectionManagerBase.sendSyncLong(ips, payload);
	}

	/**
	 * Wraps the single address in a one-element list so the list-based synchronous send can be
	 * reused.
	 */
	public void sendSync(String ip, CommandBase payload) throws Exception {
		ArrayList<String> l = new ArrayList<String>();
		l.add(ip);
		connectionManagerBase.sendSync(l, payload);
	}

	/**
	 * Collects the ids of every client in the Repository and sends asynchronously; an empty
	 * Repository gives an empty list.
	 */
	public void sendToAll(CommandBase payload) {
		List<ClientMetaDataBase> all = Repository.get().getAll();
		ArrayList<String> users = new ArrayList<String>();
		for (ClientMetaDataBase user : all) {
			users.add(user.getId());
		}

		send(users, payload);
	}

	public void setID(String id) {
		this.id = id;
	}

	/**
	 * setType must have been called, since a null type throws a NullPointerException here.
	 */
	public boolean isTeacher() {
		return this.getType().equalsIgnoreCase(TYPE_TEACHER);
	}

	/**
	 * Daemon threads don't keep the JVM alive at exit; NamedRunnable tasks also give their thread
	 * a readable name for logs.
	 */
	class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			if (r instanceof NamedRunnable)
				t.setName(((NamedRunnable) r).getName());
			return t;
		}
	}

	/**
	 * Accepts every message; subclasses may override it to filter by target and sender.
	 */
	public boolean forMe(String target, String sender) {
		return true;
	}

	/**
	 * Busy only while the public isBroadcasting flag is set; nothing in this class sets it.
	 */
	public boolean isNetworkBusy() {
		return isBroadcasting;
	}

	public boolean isBroadcasting = false;


	public void streamDataArrived(WriteEventData data, StreamCommand streamCommand) {

	}

	/**
	 * Adds 0x100 to each unsigned byte so that base-16 text always has three digits, then
	 * substring(1) keeps two with a leading zero; e.g. 0x0a gives 0x10a, "10a", "0a". The joined
	 * result is uppercased.
	 */
	private String convertHashToString(byte[] md5Bytes) {
		String returnVal = "";
		for (int i = 0; i < md5Bytes.length; i++) {
			returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
		}
		return returnVal.toUpperCase();
	}

	public void fileTransferStudentStart(CommandFileTransfer ft) {
		log.debug("fileTransferStudentStart: " + ft.toString());
	}

	public void fileTransferAlreadyExists(CommandFileTransfer ft) {
		log.debug("fileTransferAlreadyExists: " + ft.toString());
	}

	public void fileTransferFailed(CommandFileTransfer commandFileTransfer, Exception e) {
		log.debug("fileTransferFailed: " + commandFileTransfer.toString(), " " + e.toString());
	}

	public void fileTransferStudentDone(CommandFileTransfer ft) {
		log.debug("fileTransferStudentDone: " + ft.toString());
	}

	public void fileTransferStart(String[] fileNames, String frProcess, String toProcess) {
		log.debug("fileTransferStart: " + StringUtils.join(fileNames, ",") + " src: " + frProcess + " dest: " + toProcess);

	}

	public void fileTransferFinish(String[] fileNames, String frProcess, String toProcess) {
		log.debug("fileTransferFinish: " + StringUtils.join(fileNames, ",") + " src: " + frProcess + " dest: " + toProcess);
	}

	public void fileRecieveAlreadyExists(CommandFileTransfer ft) {
		log.debug("fileRecieveAlreadyExists: " + ft.toString());
	}

	public void fileRecieveStudentStart(CommandFileTransfer ft) {
		log.debug("fileRecieveStudentStart: " + ft.toString());
	}

	public void fileRecieveStudentDone(CommandFileTransfer ft) {
		log.debug("fileRecieveStudentDone: " + ft.toString());
	}

	/**
	 * Reads the full flag of the ConnectionsLimiterManger singleton returned by get().
	 */
	public boolean isClassFull() {
		return ConnectionsLimiterManger.get().full;
	}

	/**
	 * Returns the path unchanged; subclasses may override it to map paths for their platform.
	 */
	public String convertEnvtiromentPath(String fPath) {
		return fPath;
	}
}
