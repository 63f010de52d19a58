/*
 * Lets teacher tests act as students without Android. The constructor sets up the identity,
 * in-memory preferences, an activation manager, and a connection manager whose outgoing sends all
 * go through the single Netty client. join must come next, to create that client and send the
 * handshake. Arriving messages are recorded in received for tests to poll, and file transfers that
 * already exist are collected in alreadyThere. The platform hooks return fixed values or do
 * nothing.
 */
package org.bellalia.teacher;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.net.Announcement;
import org.bellalia.common.net.NettyTcpClient;
import org.bellalia.common.net.SimpleConnectionManager;
import org.bellalia.common.tools.android.ProcessTools;

import com.radix.activation.ActivationManager;

/**
 * The student's end of the shared layer for tests on a plain JVM: a controller with its own
 * threads, settings in memory and files under its folder, whose Netty client connects from its own
 * loopback address (so the teacher tells students apart) and records what arrives.
 */
public class TestStudent extends ClassControlerBase {
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final File folder;
	private final String localAddress;
	/**
	 * CopyOnWriteArrayList lets network threads append while test threads stream over the list.
	 */
	public final List<Object> received = new CopyOnWriteArrayList<>();
	public final List<CommandFileTransfer> alreadyThere = new CopyOnWriteArrayList<>();
	public final SimpleConnectionManager connections;
	public NettyTcpClient client;

	public TestStudent(String id, String localAddress) {
		this.id = id;
		this.localAddress = localAddress;
		this.folder = new File("target/test-students/" + id);
		setType(TYPE_STUDENT);
		sharedPrefrencesAdapter = new StandInTeacherFactory.MemoryPrefs();
		setActivationManager(new ActivationManager());
		// Every outgoing message goes through client regardless of the target id or
		// streamOriented, so join must come before any send. Discovery, connecting and the
		// per-client check are switched off.
		connections = new SimpleConnectionManager(this) {
			@Override
			public void _send(String id, Object message, HashMap<String, String> envelope, boolean streamOriented) throws Exception {
				client.send(message, envelope, false);
			}

			@Override
			public void startDiscovery() {
			}

			@Override
			public boolean isClientConnected(ClientMetaDataBase client) {
				return false;
			}

			@Override
			public void connect() {
			}
		};
		setConnectionManagerBase(connections);
	}

	/** Connects to the teacher's TCP port and hands over the handshake with these properties. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TestStudent join(int port, HashMap properties) throws Exception {
		client = new NettyTcpClient("127.0.0.1", port, connections, localAddress);
		client.getOnMessageArrived().addObserver((o, arg) -> {
			// Each arrival is a map, and its "commnad" entry is recorded unless it is a String, so
			// only command objects end up in received.
			Object command = ((Map) arg).get("commnad");
			if (!(command instanceof String)) {
				received.add(command);
			}
		});
		CommandHandshake handshake = new CommandHandshake(createUserData(), localAddress);
		// properties may be null, as in most teacher tests; one test sets activation to client
		// here.
		handshake.properties = properties;
		client.send(handshake, null, false);
		return this;
	}

	/** Sends to the teacher. */
	@Override
	public void send(CommandBase command) {
		// Checked send failures are rethrown unchecked, so the override keeps the base signature.
		try {
			client.send(command, null, false);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public ExecutorService getThreadExecutor() {
		return executor;
	}

	@Override
	public void fileTransferAlreadyExists(CommandFileTransfer ft) {
		alreadyThere.add(ft);
	}

	@Override
	public String getMessage(String key) {
		return key;
	}

	@Override
	public String getFilesDir() {
		return folder.getPath();
	}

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
		// Downloads go to a downloads folder inside the student's own folder under
		// target/test-students.
		return new File(folder, "downloads").getAbsolutePath();
	}

	@Override
	public String getOrGenerateID() {
		return id;
	}

	@Override
	public void ping(String ip) {
	}

	@Override
	public String getMD5Sum(String fileName) {
		return ProcessTools.getMD5(null, fileName);
	}

	@Override
	public String getPID() {
		return "";
	}

	@Override
	public void doWifiLock() {
	}

	@Override
	public void stopDeamons() {
	}

	@Override
	public void initPrefs() {
	}

	@Override
	public Announcement updateAnnouncement(Announcement a) {
		// Announcements pass through unchanged.
		return a;
	}

	@Override
	protected void notifyUser(String text) {
	}

	@Override
	protected boolean isClientActivation() {
		return false;
	}

	@Override
	public int getActivationClientsCount() {
		return 0;
	}

	@Override
	public int getCurrentVersion() {
		return 1;
	}
}
