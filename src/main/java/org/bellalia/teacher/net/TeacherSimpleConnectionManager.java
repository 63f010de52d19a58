/*
 * Runs the teacher side of the class network. UDP discovery listens on a local port and announces
 * on a class-selector port. A Netty TCP server on the TCP port carries commands, and a
 * thread-pooled server on the next port carries thumbnail streams and file sends. Data from both
 * servers ends up as a UscMessage on getOnMessageArrived: JSON-encoded commands are turned back
 * into objects, and handshakes register the student in the Repository. Ports live in shared
 * preferences, and a change to one restarts the matching UDP transport; startDiscovery must run
 * before generateAnnouncement, and connect before _send or onIdChanged.
 */
package org.bellalia.teacher.net;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.radix.activation.Activate;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandFileSend;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.Announcement;
import org.bellalia.common.net.NettyTcpServer;
import org.bellalia.common.net.SimpleConnectionManager;
import org.bellalia.common.net.SimpleThreadPooledServer;
import org.bellalia.common.net.TeacherAnnouncement;
import org.bellalia.common.net.UdpTransport;
import org.bellalia.common.net.UscMessage;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.commons.tools.UscObservable;

public class TeacherSimpleConnectionManager extends SimpleConnectionManager {

	static Logger log = LoggerFactory
			.getLogger(TeacherSimpleConnectionManager.class);
	/**
	 * Local discovery port the UDP transport listens on; set by initLocalUdp and compared with the
	 * stored preference to detect a real change.
	 */
	private int classPort;

	public NettyTcpServer nettyTcpServer;
	public UdpTransport udpTransportLocal;
	public UdpTransport udpTransportClassSelector;

	Activate activate;
	SimpleThreadPooledServer simpleThreadPooledServer;

	/**
	 * Relays handshake notifications from the Netty server to observers of this manager; it only
	 * starts firing once connect has wired it up.
	 */
	public UscObservable handshakeDone = new UscObservable();

	public TeacherSimpleConnectionManager(ClassControlerBase classControlerBase,
			Activate activate) {
		super(classControlerBase);
		this.activate = activate;
		log.debug("ctor done");
	}

	public void SetActivate(Activate activate) {
		this.activate = activate;
	}

	/**
	 * Returns the Netty server's own observable, so connect must have run first or this throws on
	 * a null server.
	 */
	public UscObservable getHandshakeDone() {
		return nettyTcpServer.handshakeDone;
	}

	@Override
	public void startDiscovery() {
		// Listens for preference edits so that a changed port key restarts its UDP transport
		// through onSharedPreferenceChanged; errors are logged and not passed back to the
		// preference adapter.
		classControlerBase.sharedPrefrencesAdapter.getOnSharedPreferenceChanged().addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				try {
					onSharedPreferenceChanged((String) data);
				} catch (Exception e) {
					log.error("" , e);
				}
			}
		});

		initLocalUdp();
		initClassSelectorUdp();// Set the ports
	}

	@Override
	public void connect() {
		super.connect();

		// Secondary server bound one above the TCP port, so a TCP port of 5000 gives 5001; it is
		// handed to the controller's executor rather than run on this thread.
		this.simpleThreadPooledServer = new SimpleThreadPooledServer(
				this.getTcpPort() + 1,
				this.getClassControlerBase().getThreadExecutor(),
				this.getClassControlerBase());
		this.getClassControlerBase().getThreadExecutor()
				.execute(simpleThreadPooledServer);

		simpleThreadPooledServer.getOnMessageArrived().addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object data) {
				try {
					
					//wrap CommandThumbnailStream with FROM UscMessage 
					if((data instanceof CommandThumbnailStream)){
						CommandThumbnailStream commandThumbnailStream = (CommandThumbnailStream) data;
						UscMessage uscMessage = new UscMessage(commandThumbnailStream, commandThumbnailStream.getFrom());
						getOnMessageArrived().notifyObservers(uscMessage);
					}
					//wrap CommandFileSend with FROM UscMessage 
					else if(data instanceof CommandFileSend){
						CommandFileSend commandFileSend = (CommandFileSend) data;
						UscMessage uscMessage = new UscMessage(commandFileSend, commandFileSend.from);
						getOnMessageArrived().notifyObservers(uscMessage);						
					}
					//other data passthrou
					else{
						// Anything else goes through onMessage, which casts it to the
						// address/command map that the Netty server also delivers.
						onMessage(data);
					}
					
					
				} catch (Exception e) {
					log.error("",e);
				}
				
			}

		});

		nettyTcpServer = new NettyTcpServer(getTcpPort(),
				this.getClassControlerBase());
		nettyTcpServer.getOnMessageArrived().addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object data) {
				 onMessage(data);
				
			}
		});
		nettyTcpServer.getOnConnectionTimesOut().addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object data) {
				try {
					// The timeout carries the peer's IP as a String, and every student registered
					// from that IP is removed, so several students behind one address all go at
					// once.
					final String ip = (String) data;
					// find users by ip and remove them
					ArrayList<String> studentsByIp = Repository.get()
							.getUsersByIp(ip);
					for (String stuId : studentsByIp) {
						Repository.get().removeStudent(stuId);
					}
				} catch (Exception e) {
					log.error("",e);
				}
				
			}
		});
		nettyTcpServer.handshakeDone.addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object data) {
				handshakeDone.notifyObservers(data);
				
			}
		});
	}
	
	/**
	 * Turns a map from a TCP server into a UscMessage: the sender is looked up in the Repository
	 * by the address entry, and the payload is the commnad entry. JSON strings are decoded first;
	 * a decode failure is logged and the raw string is still published.
	 */
	private void onMessage(Object data) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) data;
		String address = (String) map.get("address");

		String from = Repository.get().getUserByIp(address);

		final UscMessage uscMessage = new UscMessage((Serializable) map
				.get("commnad"), from);

		try {
			convertJson(uscMessage);
		} catch (Exception e) {
			log.error("",e);
		}
		// A handshake stamps the sender address onto the command, builds the client record from
		// its user data, and adds it to the Repository before observers see the message.
		if (uscMessage.getData() instanceof CommandHandshake) {
			final CommandHandshake handshake = (CommandHandshake) uscMessage
					.getData();
			handshake.setIp(address);

			ClientMetaDataBase user = classControlerBase.getUscFactory()
					.createClientMetaDataBase(handshake.getUserData(),
							handshake.getIp());
			// copy handshake properties into the client headers
			if (handshake.properties != null) {
				// Each property key and value is stored in the client's headers as its toString
				// form.
				for (Map.Entry entry : (Set<Map.Entry>) handshake.properties.entrySet()) {
					user.headers.put(entry.getKey().toString(), entry
							.getValue().toString());
				}
			}

			Repository.get().addStudent(user);

		}

		getOnMessageArrived().notifyObservers(uscMessage);
	}

	private void disconnectStudent(String id) throws Exception {
		CommandSendConfig commandUdp = new CommandSendConfig();
		commandUdp.addValue("prefrence_class_local_discovery_port", 0);
		send(id, commandUdp);// override UDP port.
		// forces the client to change its local discovery port
	}

	// data has the form "jsonstring<className>|<json>"
	public void convertJson(UscMessage uscMessage)
			throws JsonParseException, JsonMappingException, IOException,
			ClassNotFoundException {

		// Only String payloads with the jsonstring prefix are converted, and anything else is left
		// as it is. For example, jsonstringa.B|{...} gives the class name a.B in split[0] and the
		// JSON {...} in split[1].
		if ((uscMessage.getData() instanceof String) == false) {
			return;
		}
		String dataStr = uscMessage.getData().toString();

		String prefix = "jsonstring";
		if (dataStr.startsWith(prefix) == false) {
			return;
		}

		String substring = dataStr.substring(prefix.length());
		String[] split = StringUtils.split(substring, "|");

		// The class is loaded without being initialised and must be a CommandBase subtype;
		// otherwise ClassNotFoundException is thrown before any JSON is parsed.
		Class<?> dataClz = Class.forName(split[0], false,
				TeacherSimpleConnectionManager.class.getClassLoader());
		if (!CommandBase.class.isAssignableFrom(dataClz)) {
			throw new ClassNotFoundException("not a command type: " + split[0]);
		}
		Object obj = JsonTools.get().StrToObj(split[1], dataClz);
		
		if(obj instanceof CommandBase){
			CommandBase commandBase =  (CommandBase) obj;
			try {
				// postJsonDeserialize lets the command rebuild its state after parsing; an
				// IOException there is logged and the object is still set as the message data.
				commandBase.postJsonDeserialize();
			} catch (IOException e) {
				log.error("",e);
			}
		}
		uscMessage.setData(obj);
	}

	@Override
	public void _send(String id, Object command, HashMap<String, String> map,
			boolean isBlock) throws Exception {
		// Outgoing commands go through the Netty server, so this needs connect to have run.
		nettyTcpServer.send(id, command, map, isBlock);
	}

	public int getClassPort() {
		return classPort;
	}

	private void initLocalUdp() {
		// Reads the stored local port. When it is 0, a port in 3853..63852 is picked
		// (nextInt(60000) yields 0..59999) and stored so later runs reuse it. The transport
		// listens on that port and announces on 0.
		classPort = getClassControlerBase().sharedPrefrencesAdapter.getInt(
				"prefrence_class_local_discovery_port", 0);

		if (classPort == 0) {

			// no stored port yet: pick a random one
			Random rnd = new Random();
			int localPort = rnd.nextInt(60000) + 3853;
			classPort = localPort;
			getClassControlerBase().sharedPrefrencesAdapter.putInt(
					"prefrence_class_local_discovery_port", classPort);

		}

		log.info("setting local discover to port: listen: " + classPort
				+ " announce: " + 0);
		udpTransportLocal = getClassControlerBase().getUscFactory()
				.createUdpTransport(this, classPort, 0);
		udpTransportLocal.start();
	}

	private void initClassSelectorUdp() {

		// Counterpart of initLocalUdp for announcing: it listens on 0 and announces on the stored
		// selector port, falling back to 28490 and storing it when none is set.
		int classSelectorPort = getClassControlerBase().sharedPrefrencesAdapter
				.getInt("prefrence_class_selector_port", 0);
		if (classSelectorPort == 0) {
			// no stored port yet: use the default one
			classSelectorPort = 28490;
			getClassControlerBase().sharedPrefrencesAdapter
					.putInt("prefrence_class_selector_port", 28490);
		}

		log.info("setting class selector discover to port: listen: " + 0
				+ " announce: " + classSelectorPort);
		udpTransportClassSelector = getClassControlerBase().getUscFactory()
				.createUdpTransport(this, 0, classSelectorPort);
		udpTransportClassSelector.start();
	}

	public void onSharedPreferenceChanged(String key) {
		// ports
		if (key.equalsIgnoreCase("prefrence_class_local_discovery_port")) {

			// local announce
			try {
				final int localPort = getClassControlerBase().sharedPrefrencesAdapter
						.getInt("prefrence_class_local_discovery_port", 0);
				if (localPort == classPort) {
					// Returning here also skips the onLocalPortChanged notification below, so
					// observers hear only about real changes.
					return;// no change
				}

				if (udpTransportLocal != null) {

					udpTransportLocal.stop();// current port for receive
				}
				initLocalUdp();
			} catch (Exception e) {
				log.error("" ,e);
			}
			// Observers receive the selector (announce) port, not the new local port.
			final int announcePort = getClassControlerBase().sharedPrefrencesAdapter
					.getInt("prefrence_class_selector_port", 0);
			getClassControlerBase().getOnLocalPortChanged().notifyObservers(
					announcePort);

		}
		if (key.equalsIgnoreCase("prefrence_class_selector_port")) {

			// selector

			try {

				final int classSelectorPort = getClassControlerBase().sharedPrefrencesAdapter
						.getInt("prefrence_class_selector_port", 0);

				
				if (udpTransportClassSelector != null) {
					
					// An unchanged announce port keeps the running transport. A null transport or
					// any change falls through to initClassSelectorUdp, which runs even if
					// stopping the old transport threw.
					if (udpTransportClassSelector.getAnnouncePort() == classSelectorPort) {
						return;// not change
					}
					

					// stop the transport bound to the previous port
					udpTransportClassSelector.stop();
				}

				
			} catch (Exception e) {
				log.error("" ,e);
			}
			
			initClassSelectorUdp();
		}

	}

	@Override
	public Announcement generateAnnouncement() {
		// The announcement advertises the local transport's listen port, so startDiscovery must
		// have created udpTransportLocal first.
		TeacherAnnouncement teacherAnnouncement = new TeacherAnnouncement(
				getClassControlerBase().getID(),
				getClassControlerBase().getType(),
				udpTransportLocal.getListenPort());
		return classControlerBase.updateAnnouncement(teacherAnnouncement);
	}

	@Override
	public boolean isClientConnected(ClientMetaDataBase supportRemote) {
		// Before connect there is no server, so every client counts as disconnected; after that
		// the check goes by the client's IP address.
		return nettyTcpServer == null ? false
				: nettyTcpServer.isClientConnected(supportRemote
						.getIpAddress());
	}

	public void onIdChanged() {
		// Drops every open TCP connection held by the Netty server.
		this.nettyTcpServer.closeAll();

	}
}
