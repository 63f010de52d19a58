/*
 * Manages the student side of the network. A UDP transport listens on the class-selector port, and
 * the local discovery port is read from shared preferences. One NettyTcpClient to the teacher is
 * kept in nettyTcpClient and replaced whenever _send targets another address. A pooled server on
 * getTcpPort()+1 takes further inbound traffic. Messages from either path are wrapped as
 * UscMessage and published on getOnMessageArrived. Changes to the two port preferences restart
 * discovery, and port or id changes close the teacher connection.
 */
package org.bellalia.student.net;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.android.IClassConrollerAndroid;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandReleaseStudent;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.NettyTcpClient;
import org.bellalia.common.net.SimpleConnectionManager;
import org.bellalia.common.net.SimpleThreadPooledServer;
import org.bellalia.common.net.UdpTransport;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.net.android.UdpTransportImpl;
import org.bellalia.student.StudentClassControler;

public class StudentSimpleConnectionManager extends SimpleConnectionManager implements SharedPreferences.OnSharedPreferenceChangeListener {
	static Logger log = LoggerFactory.getLogger(StudentSimpleConnectionManager.class);

	/**
	 * The single outgoing connection; null means none. _send, closeConnection and the port-change
	 * path replace or null it.
	 */
	public NettyTcpClient nettyTcpClient;
	private SimpleThreadPooledServer simpleThreadPooledServer;
	
	public StudentSimpleConnectionManager(ClassControlerBase classControler) {
		super(classControler);
	}

	/**
	 * start looking for available servers
	 */
	public void startDiscovery() {
		// The port is read and the old connection dropped before the selector transport starts.
		// The listener is registered last, so the default port write in initClassSelectorUdp runs
		// before the listener exists.
		setLocalUdpListenPort();
		initClassSelectorUdp();
		((IClassConrollerAndroid)getClassControlerBase()).getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	UdpTransport udpTransportClassSelector;
	UdpTransport udpTransportLocal;
	private void setLocalUdpListenPort()
	{
		localClassPort=((IClassConrollerAndroid)getClassControlerBase()).getSharedPreferences().getInt("prefrence_class_local_discovery_port", 0);
		
		// Closing here means only a later CommandHandshake in _send can open a new teacher
		// connection.
		closeConnection();
	}
	private int localClassPort;
	public int getLocalClassdiscoveryPort()
	{
		return localClassPort;
	}
	
	
	/**
	 * connect to teacher, or to wait for connection
	 */
	public void connect() {
		super.connect();
		// Listens one above the base port, e.g. 5000 gives 5001.
		simpleThreadPooledServer=new SimpleThreadPooledServer(getTcpPort()+1, getClassControlerBase().getThreadExecutor(), StudentClassControler.get());
		getClassControlerBase().getThreadExecutor().execute(simpleThreadPooledServer);
		simpleThreadPooledServer.getOnMessageArrived().addObserver(new Observer() {
			
			@Override
			public void update(Observable arg0, Object data) {
				try {
					// Every message from this server is tagged with the current teacher's id,
					// whichever peer sent it.
					UscMessage uscMessage=new UscMessage(data, StudentClassControler.get().getCurrentTeacher().getId());
					getOnMessageArrived().notifyObservers(uscMessage);
				} catch (Exception e) {
					log.error("",e);
				}
				
			}
		});
	}
	
/**
 * Expects a Map with the keys "address" and "commnad". The sender is resolved from its IP, and the
 * work runs on the executor so the Netty callback returns at once.
 */
private void onMessage(final Object data) {
	
	StudentClassControler.get().getThreadExecutor().execute(new Runnable() {
		
		@Override
		public void run() {
			try {
				Map map=(Map)data;
				String address=(String)map.get("address");
				String client=Repository.get().getUserByIp(address);
				Serializable obj=(Serializable)map.get("commnad");
				
				UscMessage uscMessage=new UscMessage(obj, client);
				getOnMessageArrived().notifyObservers(uscMessage);
			} catch (Exception e) {
				log.error("",e);
			}
		}
	});

	
}

	/**
	 * @param clientID - client device unique id ( not user name )
	 * @param message - the object to send
	 * @param headers
	 * @param copyMessage 
	 */
	public void _send(String clientID,Object message,HashMap<String,String> headers,boolean copyMessage)
	{
		try {
			// "TEACHER" resolves to the open connection's address. Any other id, or an empty
			// result, falls back to a Repository lookup by id.
			String destAddress="";
			if(clientID.equalsIgnoreCase("TEACHER") &&  nettyTcpClient!=null)
				destAddress=nettyTcpClient.getIpAddress();		
					
			if(StringUtils.isEmpty(destAddress))
			{
				ClientMetaDataBase client= Repository.get().getUserById(clientID);		
				if(client==null)
				{
					log.error("cannot find user: "+clientID+" will not send "+message.toString() +" !!!!!!!!!!!!!!!!!!!!!");
					return;
				}	
				destAddress=client.getIpAddress();
			}
			
			// With no usable IP, the recipient is dropped from the Repository and reported as
			// disconnected.
			if(StringUtils.isEmpty(destAddress))
			{
				log.error("cannot find ip of user: "+clientID+" will not send "+message.toString() +" !!!!!!!!!!!!!!!!!!!!!");
				try {
					ClientMetaDataBase client= Repository.get().getUserById(clientID);
					Repository.get().removeStudent(client.getId());
					StudentClassControler.get().onDisconnected.notifyObservers(client);
				} catch (Exception e) {
					log.error("",e);
				}
				
				return;
			}
			
					// Only one connection is kept: sending to a different address closes the
					// current one first.
					if(nettyTcpClient!=null)
					{
						if(!destAddress.equalsIgnoreCase(nettyTcpClient.getIpAddress()))
						{
							nettyTcpClient.close();
							nettyTcpClient=null;
						}	
					}
					if(nettyTcpClient!=null)
					{
						if(nettyTcpClient.isClosed())
							nettyTcpClient=null;
					}
					
					if (nettyTcpClient == null) 
					{
						// Only a handshake may open a new connection. Any other message with no
						// open connection is lost, and its recipient is removed as if
						// disconnected.
						if(message instanceof CommandHandshake)
						{
						log.debug("trying to send "+message+" to "+clientID+" but nettyTcpClient is null, creating new connection");
						// Observers are attached once per new client, so each inbound message or
						// timeout from it is handled once.
						nettyTcpClient=new NettyTcpClient(destAddress,getDestTcpPort(),this);
						nettyTcpClient.getOnMessageArrived().addObserver(new Observer() {
							
							@Override
							public void update(Observable observable, Object data) {
								onMessage(data);
								
							}
						});
								nettyTcpClient.getOnConnectionTimesOut().addObserver(new Observer() {
									
									@Override
									public void update(Observable arg0, Object data) {
										onTimeOut(data);								
										
									}
								});
						}
						else
						{
							log.error("not connected to "+clientID +"will wait for handhsake packet lost: "+message);
							
							try {
								ClientMetaDataBase client= Repository.get().getUserById(clientID);
								Repository.get().removeStudent(client.getId());
								StudentClassControler.get().onDisconnected.notifyObservers(client);
							} catch (Exception e) {
								log.error("",e);
							}
							
							return;
						}
					}
					
					nettyTcpClient.send(message, headers,copyMessage);
			
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	/**
	 * data is the peer's IP. A failed removal is logged, and the disconnect notification still
	 * goes out.
	 */
	private void onTimeOut(Object data) {
		try {
			String address=(String)data;
			String client=Repository.get().getUserByIp(address);
			try {
				Repository.get().removeStudent(client);
			} catch (Exception e) {
				log.error("",e);
			}
			StudentClassControler.get().onDisconnected.notifyObservers(client);
		} catch (Exception e) {
			log.error("",e);
		}
	}

	private void initClassSelectorUdp()
	{
		// An unset or zero port becomes 28490 and is written back with a synchronous commit.
		int classSelectorPort=((IClassConrollerAndroid)getClassControlerBase()).getSharedPreferences().getInt("prefrence_class_selector_port", 0);
		if(classSelectorPort==0)
		{
			classSelectorPort=28490;
			((IClassConrollerAndroid)getClassControlerBase()).getSharedPreferences().edit().putInt("prefrence_class_selector_port", classSelectorPort).commit();
		}
		log.info("setting class selector discovery to port: listen: " +classSelectorPort+" announce: "+0);
		// Listens on classSelectorPort; the announce port is 0.
		udpTransportClassSelector=new UdpTransportImpl (this,classSelectorPort+0, 0);
		udpTransportClassSelector.start();
		
	}

	@Override
	public synchronized void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Restarts only when the stored value differs from localClassPort. When changeClass moves
		// 3 to 5, its direct call sets localClassPort to 5, so the later listener callback sees 5
		// == 5 and does nothing. synchronized serialises the two calls.
		if(key.equalsIgnoreCase("prefrence_class_local_discovery_port") && sharedPreferences.getInt(key, 0)!=localClassPort)
		{
			try {
				CommandReleaseStudent.released=false;
				log.info("detected changed in local discovery port, refreshing...");
				if(udpTransportLocal!=null)
					udpTransportLocal.stop();
			} catch (Exception e) {
				log.error("",e);
			}
			setLocalUdpListenPort();
		}
		
		// Unlike the local port, the selector port restarts on any change of this key, without
		// comparing values.
		if(key.equalsIgnoreCase("prefrence_class_selector_port"))
		{
			log.info("detected changed in class selector discovery port, refreshing...");
			try {
				udpTransportClassSelector.stop();
			} catch (Exception e) {
				log.error("",e);
			}
			initClassSelectorUdp();
		}
		
	}
	/**
	 * Asking for the current port does nothing.
	 */
	public void changeClass(int newClassPort) {
		if(newClassPort==localClassPort)
			return;
		((IClassConrollerAndroid)getClassControlerBase()).getSharedPreferences().edit().putInt("prefrence_class_local_discovery_port", newClassPort).commit();		
		// off the main thread the listener runs later: the port is switched before this returns
		onSharedPreferenceChanged(((IClassConrollerAndroid)getClassControlerBase()).getSharedPreferences(), "prefrence_class_local_discovery_port");
	}
	@Override
	public boolean isClientConnected(ClientMetaDataBase client) {
		if (nettyTcpClient == null)
			return false;
		// Counts as connected only when the open client's IP matches the given client's IP,
		// ignoring case.
		if (!nettyTcpClient.getIpAddress().equalsIgnoreCase(client.getIpAddress()))
			return false;
		if (nettyTcpClient.isClosed())
			return false;
		return true;
	}
	public boolean isConnectedToATeacher() {
		if (nettyTcpClient == null)
			return false;
		if (nettyTcpClient.isClosed())
			return false;
		return true;
	}

	/**
	 * Dropping the connection forces a fresh handshake under the new id.
	 */
	public void onIdChanged() {
		closeConnection();
		
	}
	private void closeConnection() {
		if (nettyTcpClient != null) {
			nettyTcpClient.close();
			// Nulling after close lets _send and the connection checks see that no connection
			// exists.
			nettyTcpClient = null;
		}
		
	}

}
