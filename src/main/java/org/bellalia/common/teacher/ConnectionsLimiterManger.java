/*
 * Decides whether the class has reached its client limit and applies that to incoming handshakes
 * and outgoing announcements. init must run first with the class controller, since the handshake
 * check and the limit lookup read its activationManager. init hooks updateIsFull to user additions
 * and removals and to activation changes, so full and Repository.get().full are recomputed on each
 * of them. checkHandshake uses full to refuse new students, and updateAnnouncement writes it into
 * the "limit" header. A client count of zero from the activation manager means no limit: the class
 * is never full and the header is removed.
 */
package org.bellalia.common.teacher;

import com.radix.activation.Activate;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.Announcement;
import org.bellalia.common.net.TeacherAnnouncement;
import org.bellalia.commons.tools.UscObservable;

public class ConnectionsLimiterManger
{
	static Logger log = LoggerFactory
			.getLogger(ConnectionsLimiterManger.class);

	
	/**
	 * The JVM creates INSTANCE the first time get() touches Holder, and class initialisation makes
	 * that creation thread-safe.
	 */
	public static class Holder
	{
		static final ConnectionsLimiterManger INSTANCE = new ConnectionsLimiterManger();
	}
	private Activate activate;
	private ClassControlerBase classControlerBase;
	/**
	 * Written only by updateIsFull and copied to Repository.get().full each time.
	 */
	public boolean full;
	private final String LIMIT_CONNECTIONS_REACHED = "limit";
	/**
	 * Fired only by notifyClientNumberChanged; init listens to the activation manager's own
	 * onClientCountChanged instead.
	 */
	public UscObservable onClientCountChanged = new UscObservable();
	public UscObservable onConnectionsFull = new UscObservable();
	public UscObservable onConnectionsNotFull = new UscObservable();
	
	/**
	 * Returns null to accept, or a message to refuse. With no limit, a handshake whose
	 * "activation" property equals "client" in any case is refused with "no_client_activation".
	 * With a limit and a full class, only students not already in Repository are refused, so a
	 * reconnecting student still gets in.
	 */
	public String checkHandshake(CommandHandshake commandHandshake)
	{
		if(classControlerBase.activationManager.getCurrnetNumberOfClients()==0)
		{
			if(commandHandshake.properties!=null && !commandHandshake.properties.isEmpty() && 
					commandHandshake.properties.containsKey("activation") && 
					commandHandshake.properties.get("activation").toString().equalsIgnoreCase("client")){
				return classControlerBase.getMessage("no_client_activation");
			}
		}else if(full && !this.isStudentAlreadyInClass(commandHandshake.getUserData().getId())){
			return classControlerBase.getMessage("class_full");
		}
		
		return null;
	}

	public static ConnectionsLimiterManger get()
	{
		return Holder.INSTANCE;
	}

	public ConnectionsLimiterManger()
	{
		super();
	}

	public void init(ClassControlerBase unitTestClassControler)
	{
		classControlerBase = unitTestClassControler;
		Repository.get().getOnUserAdded().addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object arg) {
				updateIsFull();
			}
		});
		
		Repository.get().getOnUserRemoved().addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object arg) {
				updateIsFull();
			}
		});
		
		classControlerBase.activationManager.onClientCountChanged.addObserver(new Observer()
		{

			@Override
			public void update(Observable o, Object arg)
			{
				updateIsFull();
			}
		});
				
		classControlerBase.activationManager.onActivate.addObserver(new Observer()
		{

			@Override
			public void update(Observable o, Object arg)
			{
				updateIsFull();
			}
		});
	}
	
	/**
	 * With a limit of 30, a Repository size of 29 gives not full and 30 gives full. Every call
	 * signals either onConnectionsFull or onConnectionsNotFull, even when the state did not
	 * change.
	 */
	private void updateIsFull(){
		if(getNumberOfClients()!=0){
			if(Repository.get().size()<getNumberOfClients()){
				full=false;
				Repository.get().full=full;
				onConnectionsNotFull.notifyObservers();
			}else{
				full=true;
				Repository.get().full=full;
				onConnectionsFull.notifyObservers();
			}
		}else{
			full=false;
			Repository.get().full=full;
			onConnectionsNotFull.notifyObservers();
		}
	}

	public boolean isStudentAlreadyInClass(String studentId)
	{
		return Repository.get().findStudent(studentId)!=null;
	}

	private int getNumberOfClients(){
		if(classControlerBase==null)
			log.error("classControlerBase is NULL");
		return classControlerBase.activationManager.getCurrnetNumberOfClients();
	}
	/**
	 * Under a limit, the header reads "full" or "available", and a full class also gets local
	 * discovery listen port -1. Any exception, including a ClassCastException for a
	 * non-TeacherAnnouncement, is logged and the announcement is returned as modified so far.
	 */
	public Announcement updateAnnouncement(Announcement announcement)
	{
		try
		{
			if(getNumberOfClients()!=0)
			{
				if(full)
				{
					((TeacherAnnouncement) announcement).setLocalDiscoveryListenPort(-1);
					announcement.putHeader(LIMIT_CONNECTIONS_REACHED, "full");
				}else
				{
					announcement.putHeader(LIMIT_CONNECTIONS_REACHED,"available");
				}
			}else
			{
				// Removes a header left by an earlier limit once the limit is zero.
				if(announcement.getHeaders().containsKey(LIMIT_CONNECTIONS_REACHED))
					announcement.removeHeader(LIMIT_CONNECTIONS_REACHED);
			}
		}catch(Exception ex)
		{
			log.error("updateAnnouncement failed!", ex);
		}
		return announcement;
	}

	public void notifyClientNumberChanged()
	{
		onClientCountChanged.notifyObservers();
	}
}
