package org.bellalia.teacher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandScreenBroadcast;
import org.bellalia.common.net.Announcement;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.teacher.ConnectionsLimiterManger;

import com.radix.activation.ActivationManager;

/**
 * Part of the stand-in teacher program (not this project's product). The concrete teacher
 * controller on the project's TeacherClassControllerBase, for a plain JVM: files under the folder
 * it is given, settings from StandInTeacherFactory, its licence from the ActivationManager.
 */
public class StandInTeacherController extends TeacherClassControllerBase {

	private static final Map<String, String> MESSAGES = new HashMap<>();
	static {
		MESSAGES.put("no_client_activation", "The teacher's licence does not cover client activation");
		MESSAGES.put("class_full", "The class is full");
	}

	private final File folder;

	public StandInTeacherController(File folder, ActivationManager activationManager) {
		this.folder = folder;
		uscFactory = new StandInTeacherFactory();
		setActivationManager(activationManager);
		setName("Stand-in teacher");
	}

	@Override
	void handleCommandScreenBroadcast(UscMessage uscMessage, CommandScreenBroadcast commandScreenBroadcast) {
		log.info("screen broadcast from " + uscMessage.getFrom() + ": " + commandScreenBroadcast);
	}

	/** Images stay as the bytes that came (JPEG); there is no screen to draw them on. */
	@Override
	public Object getBitmapFromArray(byte[] imageBytes) {
		return imageBytes;
	}

	/** Writes each thumbnail to thumbnails/ID.jpg and names the file. */
	@Override
	public void onNewThumbail(String from, Object image) {
		File file = new File(folder, "thumbnails/" + from + ".jpg");
		try {
			FileUtils.writeByteArrayToFile(file, (byte[]) image);
			System.out.println("thumbnail from " + from + ": " + file);
		} catch (IOException e) {
			log.error("", e);
		}
	}

	@Override
	public String getMessage(String key) {
		return MESSAGES.getOrDefault(key, key);
	}

	@Override
	public String getFilesDir() {
		return getStorageDefDir();
	}

	/** Only the live update asks; the stand-in does not update itself. */
	@Override
	public boolean isNetworkAvailable() {
		return false;
	}

	@Override
	public String getStorageDefDir() {
		return folder.getAbsolutePath();
	}

	@Override
	public String getStorageDownloadsDefDir() {
		return new File(folder, "downloads").getAbsolutePath();
	}

	@Override
	public String getOrGenerateID() {
		String id = sharedPrefrencesAdapter.getString("id", "");
		if (id.isEmpty()) {
			id = UUID.randomUUID().toString();
			sharedPrefrencesAdapter.putString("id", id);
		}
		return id;
	}

	@Override
	public void ping(String ip) {
		getTeacherSimpleConnectionManager().nettyTcpServer.doPing(ip);
	}

	@Override
	public String getMD5Sum(String fileName) {
		if (!new File(fileName).isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(fileName)) {
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			log.error("", e);
			return null;
		}
	}

	@Override
	public String getPID() {
		return sharedPrefrencesAdapter.getString("pid", "");
	}

	@Override
	public void doWifiLock() {
	}

	@Override
	public void send(CommandBase obj) {
		sendToSelectedOrAll(obj);
	}

	@Override
	public void stopDeamons() {
		stop();
	}

	/** Announces to this machine unless the settings say otherwise. */
	@Override
	public void initPrefs() {
		if (sharedPrefrencesAdapter.getString("broadcast_address_prefrences", "").isEmpty()) {
			sharedPrefrencesAdapter.putString("broadcast_address_prefrences", "127.0.0.1");
		}
	}

	@Override
	public Announcement updateAnnouncement(Announcement a) {
		return ConnectionsLimiterManger.get().updateAnnouncement(a);
	}

	@Override
	protected void notifyUser(String text) {
		log.info(text);
	}

	@Override
	protected boolean isClientActivation() {
		return false;
	}

	@Override
	public int getActivationClientsCount() {
		return activationManager.getCurrnetNumberOfClients();
	}

	@Override
	public int getCurrentVersion() {
		return 1;
	}
}
