/*
 * Base connection manager that reads the listen and destination ports from preferences, starts the
 * subclass's discovery, and relays each announcement to onUserDiscovered observers. Every
 * single-recipient send variant funnels into the abstract four-argument _send, differing only in
 * the streamOriented flag and envelope, while the list form sends in the background on the
 * controller's executor. Subclasses supply the transport through _send and startDiscovery.
 */
package org.bellalia.common.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;

public abstract class SimpleConnectionManager extends ConnectionManagerBase {

	static Logger log = LoggerFactory.getLogger(SimpleConnectionManager.class);
	public final String VER = "version";
	/**
	 * Field defaults apply only until connect() reads the preferences.
	 */
	int tcpPort = 43200;
	int destTcpPort = 44200;

	public int getDestTcpPort() {
		return destTcpPort;
	}

	public int getTcpPort() {
		return tcpPort;
	}

	public ClassControlerBase classControlerBase;

	public SimpleConnectionManager(ClassControlerBase classControlerBase) {
		super(classControlerBase);
		this.classControlerBase = classControlerBase;
	}

	@Override
	public void connect() {
		try {
			log.info("starting connect");
			// Both ports default to 43200 when the preference is absent, so after connect the
			// destination port no longer holds the 44200 initializer.
			tcpPort = classControlerBase.sharedPrefrencesAdapter.getInt("prefrence_tcp_server_port", 43200);
			destTcpPort = classControlerBase.sharedPrefrencesAdapter.getInt("prefrence_dest_tcp_port", 43200);
			log.info("listen port: " + tcpPort);
			startDiscovery();

			getOnAnnounceArrived().addObserver(new Observer() {

				@Override
				public void update(Observable o, Object arg) {
					Announcement announcement = (Announcement) arg;
					getOnUserDiscovered().notifyObservers(announcement);
				}
			});
		} catch (Exception e) {
			log.error("", e);
		}

	}
	
	@Override
	public boolean forMe(String targets, String deviceType){
		// StringUtils.split drops empty tokens, so "a,,b" checks only "a" and "b"; an empty string
		// checks nothing and returns false, and the first match returns true.
		for (String target : StringUtils.split(targets, ",")) {
			if (classControlerBase.forMe(target, deviceType)) {
				return true;
			}
		}
		return false;
	}

	

	@Override
	public void sendSync(String id, Object message, HashMap<String, String> envelope) throws Exception {
		// sendSync and send both reach _send with streamOriented false; only sendSyncLong passes
		// true, with a null envelope.
		_send(id, message, envelope);
	}

	@Override
	public void sendSyncLong(String id, Object message) throws Exception {
		_send(id, message, null, true);
	}

	private void _send(String id, Object message, HashMap<String, String> envelope) throws Exception {
		_send(id, message, envelope, false);
	}

	@Override
	public void send(String id, Object message, HashMap<String, String> envelope) throws Exception {
		_send(id, message, envelope);

	}
	

	@Override
	public void send(final ArrayList<String> ids, final CommandBase cmd) {
		// Returns at once; ids are sent one after another in a single task, and a failure for one
		// id is logged without stopping the rest.
		classControlerBase.getThreadExecutor().execute(new Runnable() {

			@Override
			public void run() {
				try {
					for (String id : ids) {
						try {
							send(id, cmd);
						} catch (Exception e) {
							log.error("", e);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}
		});

	}
	
	/**
	 * Carries the controller's ID and type.
	 */
	public Announcement generateAnnouncement() {
		return new Announcement(getClassControlerBase().getID(), getClassControlerBase().getType());
	}

	public abstract void _send(String id, Object message, HashMap<String, String> envelope, boolean streamOriented) throws Exception;

	public abstract void startDiscovery();



}
