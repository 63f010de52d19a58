/*
 * Abstract base for network transports: subclasses supply the real send, connect and connection
 * check, while this class holds the controller, announcement timing settings, five observables for
 * network events and a rate limit on hand-raise commands. The list overloads of sendSync and
 * sendSyncLong fan out to the per-id abstract versions one id at a time. send(id, message) applies
 * the rate limit and then delegates to the three-argument abstract send with no headers. forMe
 * defers entirely to the controller.
 */
package org.bellalia.common.net;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.commons.tools.UscObservable;

public abstract class ConnectionManagerBase {	

	public static final String TO_ALL = "ALL";

	static Logger log = LoggerFactory
			.getLogger(ConnectionManagerBase.class);

	/**
	 * announceTimeOut defaults to 20000, more than two announceInterval periods of 8000.
	 */
	protected int announceInterval = 8000;

	protected int announceTimeOut = 20000;

	/**
	 * Hand-raise rate limit state: when the current window began, how many sends it has used, the
	 * window length in milliseconds and the most sends allowed per window. The last two are
	 * defaults that each hand-raise send overwrites from shared preferences.
	 */
	protected transient Date lastSentCommand = null;
	protected transient int lastSentCommandCounter = 0;
	protected transient long sendCommandTimout = 10000;
	protected transient int sendCommandCounterMax = 2;

	public ClassControlerBase classControlerBase;

	private UscObservable onMessageArrived = new UscObservable();
	private UscObservable onUserDiscovered = new UscObservable();
	private UscObservable onUserKeepAliveTimeOut = new UscObservable();
	private UscObservable onAnnounceArrived = new UscObservable();
	private UscObservable onConnectionLost = new UscObservable();

	public UscObservable getOnConnectionLost() {
		return onConnectionLost;
	}

	public void setOnConnectionLost(UscObservable onConnectionLost) {
		this.onConnectionLost = onConnectionLost;
	}







	/**
	 * Ids are sent in list order and the loop stops at the first send that throws, so later ids
	 * are not attempted.
	 */
	public void sendSync (ArrayList<String> ids, CommandBase command)throws Exception {
		for (String id: ids){
			sendSync(id, command, null);
		}
	}

	public void sendSyncLong (ArrayList<String> ids, CommandBase command)throws Exception {
		for (String id: ids){
			sendSyncLong(id, command);
		}
	}


	public abstract void sendSync(String id , Object message ,HashMap<String, String> headers)  throws Exception;

	public abstract void sendSyncLong(String id , Object message)  throws Exception;



	public abstract void send(ArrayList<String> ids , CommandBase command);





	public abstract boolean isClientConnected(ClientMetaDataBase client);





	public abstract void connect();

	public UscObservable getOnAnnounceArrived() {
		return onAnnounceArrived;
	}

	public void setOnAnnounceArrived(UscObservable onAnnounceArrived) {
		this.onAnnounceArrived = onAnnounceArrived;
	}

	public UscObservable getOnUserKeepAliveTimeOut() {
		return onUserKeepAliveTimeOut;
	}

	public void setOnUserKeepAliveTimeOut(
			UscObservable onUserKeepAliveTimeOut) {
		this.onUserKeepAliveTimeOut = onUserKeepAliveTimeOut;
	}

	public ConnectionManagerBase(ClassControlerBase classControlerBase) {
		super();
		this.classControlerBase = classControlerBase;
	}

	public UscObservable getOnUserDiscovered() {
		return onUserDiscovered;
	}

	public void setOnUserDiscovered(UscObservable onUserDiscovered) {
		this.onUserDiscovered = onUserDiscovered;
	}

	public UscObservable getOnMessageArrived() {
		return onMessageArrived;
	}

	public void setOnMessageArrived(UscObservable onMessageArrived) {
		this.onMessageArrived = onMessageArrived;
	}

	public int getAnnounceInterval() {
		return announceInterval;
	}

	public void setAnnounceInterval(int announceInterval) {
		this.announceInterval = announceInterval;
	}

	/**
	 * Only messages whose class is exactly CommandHandRaise are limited; all others go straight
	 * through. A null lastSentCommand counts as the epoch, so the first hand raise always opens a
	 * new window. With defaults 10000 and 2 and a window opened at T, sends at T and T+3000 pass,
	 * one at T+6000 is dropped without an error, and one at T+12000 opens a new window and passes.
	 */
	public void send(String id, Object message) throws Exception {
		if (message.getClass()== CommandHandRaise.class){
			sendCommandTimout = classControlerBase.sharedPrefrencesAdapter.getLong("send_command_timout", sendCommandTimout); 
			sendCommandCounterMax = classControlerBase.sharedPrefrencesAdapter.getInt("send_command_counter_max", sendCommandCounterMax); 

			Date now = new Date();
			if (this.lastSentCommand == null)
				this.lastSentCommand = new Date(0);

			if (now.getTime() - this.lastSentCommand.getTime() > sendCommandTimout){
				lastSentCommandCounter = 0;
				this.lastSentCommand = new Date();
			}

			if (lastSentCommandCounter >= sendCommandCounterMax){
				log.debug("Not sending command used all sends in interval: lastSentCommand : "+lastSentCommand+" , lastSentCommandCounter"+lastSentCommandCounter);
				return ;
			}

			lastSentCommandCounter++;


		}
		send(id, message, null);
	}



	public abstract void send(String id, Object message , HashMap<String, String> headers) throws Exception;






	public ClassControlerBase getClassControlerBase() {
		return classControlerBase;
	}

	public void setClassControlerBase(ClassControlerBase classControlerBase) {
		this.classControlerBase = classControlerBase;
	}

	



	/**
	 * The answer comes wholly from the controller, so classControlerBase must be set before this
	 * is called.
	 */
	public boolean forMe(String command, String id) {
		return classControlerBase.forMe(command, id);

	}




}
