/*
 * Teacher-side class controller. It dispatches incoming student messages (thumbnails, hand raises,
 * forwarded commands, video starts, screen broadcasts, profile and battery updates) and trims the
 * student repository when the allowed client count drops. It also routes list and all sends
 * through PersistantCommandsManager so they can be replayed to students who arrive late.
 * initAsyncOnce runs only once: it creates the teacher connection manager before initializing the
 * persistence manager, whose init reads it. Subclasses supply image decoding and screen-broadcast
 * handling.
 */
package org.bellalia.teacher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.VideoManagerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandBatteryChange;
import org.bellalia.common.commands.CommandForwardCommand;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.commands.CommandScreenBroadcast;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandStartVideo;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.commands.CommandUpdateThumbnail;
import org.bellalia.common.commands.CommandUpdateUserData;
import org.bellalia.common.model.Repository;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.teacher.ConnectionsLimiterManger;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.teacher.net.TeacherSimpleConnectionManager;

public abstract class TeacherClassControllerBase extends ClassControlerBase{
	
	static Logger log = LoggerFactory.getLogger(TeacherClassControllerBase.class);
	private boolean isFirstTime = true;
	
	abstract void handleCommandScreenBroadcast(UscMessage uscMessage,
			CommandScreenBroadcast commandScreenBroadcast);
	
	@Override
	public void init() {
		super.init();
	}

	@Override
	public void initVideoManager() {
		try {
			videoManager = this.uscFactory.createTeacherVideoManager();
			videoManager.init(this);
		} catch (Exception e) {
			log.error("",e);
		}
	}
	
	@Override
	public void initObservers() {
		super.initObservers();
		this.getOnIdChanged().addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object arg) {
				getTeacherSimpleConnectionManager().onIdChanged();				
			}
		});
		
		// When the allowed number of clients changes, students beyond the limit are sent a config
		// setting the discovery-port preference to 0 and are removed from the repository. With a
		// limit of 0, every student goes.
		this.activationManager.onClientCountChanged.addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object arg) {
				try {
					CommandSendConfig commandSendConfig = new CommandSendConfig();
					commandSendConfig.addValue("prefrence_class_local_discovery_port", 0);
					
					if(activationManager.getCurrnetNumberOfClients() == 0){
						for(ClientMetaDataBase client : Repository.get().getAll()) {
							getTeacherSimpleConnectionManager().send(client.getId(),	commandSendConfig);				
							Repository.get().removeStudent(client.getId());
						}
					}else{
						int iter = 0;
						// Removes from the end of the repository until it fits. For example, with
						// 5 students and a limit of 3, index 4 and then index 3 are dropped.
						while(iter < 10 && Repository.get().size() > activationManager.getCurrnetNumberOfClients()){
							ClientMetaDataBase student =  Repository.get().getStudent(Repository.get().size()-1);
							if(student == null){
								// only failed lookups count toward the retry limit
								iter++;
								continue;
							}
							getTeacherSimpleConnectionManager().send(student.getId(), commandSendConfig);				
							Repository.get().removeStudent(student.getId());
						}
					}
				} catch (IOException e) {
					log.error("",e);
				} catch (Exception e) {
					log.error("",e);
				}
				
			}
		});
		
	}
	
		
	public VideoManagerBase getTeacherVideoManager() {
		return videoManager;
	}

	@Override
	protected void handleMessageArrived(UscMessage uscMessage) {
		try {
		// The base class handles the message first; the checks below add the teacher-only
		// handling.
		super.handleMessageArrived(uscMessage);

		// This is a separate if rather than part of the chain below, so a thumbnail stream is also
		// tested against the later types.
		if(uscMessage.getData() instanceof CommandThumbnailStream){
			handleThumbnailStream(uscMessage);
		}
		if(uscMessage.getData() instanceof CommandUpdateThumbnail){
			handleThumbnail(uscMessage);
		}
		else if(uscMessage.getData() instanceof CommandHandRaise){
			handleHandRaise(uscMessage);
		}else if(uscMessage.getData() instanceof CommandForwardCommand){
			forwardCommand(uscMessage);
		}else if(uscMessage.getData() instanceof CommandStartVideo){
			handleCommandStartVideo(uscMessage);
		}
		else if(uscMessage.getData() instanceof CommandScreenBroadcast){
			handleCommandScreenBroadcast(uscMessage, (CommandScreenBroadcast)uscMessage.getData());
		}
		else if(uscMessage.getData() instanceof  CommandUpdateUserData){
			handleCommandUpdateUserData(uscMessage,(CommandUpdateUserData)uscMessage.getData());
		}	
		else if(uscMessage.getData() instanceof  CommandBatteryChange){
			handleCommandBatteryChange(uscMessage,(CommandBatteryChange)uscMessage.getData());
		}	
			
		}catch (Exception e) {
			log.error("",e);
		}
	}

	/**
	 * The student is found by sender id, and observers are told only when updateBattery reports a
	 * change. An unknown sender throws, and handleMessageArrived logs it.
	 */
	private void handleCommandBatteryChange(UscMessage uscMessage,
			CommandBatteryChange data) {
		ClientMetaDataBase student = Repository.get().findStudent(uscMessage.getFrom());
		boolean isUpdated = student.updateBattery(data);
		if(isUpdated){
			onBatteryChanged.notifyObservers(uscMessage);
		}
	}

	/**
	 * Only the profile image is copied, and the student is looked up by the id inside the payload
	 * rather than by the sender.
	 */
	private void handleCommandUpdateUserData(UscMessage uscMessage,  CommandUpdateUserData commandUpdateUserData) {
		ClientMetaDataBase student = Repository.get().findStudent(commandUpdateUserData.getUserData().getId());
		student.getUserData().setProfileImageBase64(commandUpdateUserData.getUserData().getProfileImageBase64());
		Repository.get().getOnUserUpdated().notifyObservers(student);
	}


	/**
	 * The optional params string is parsed as JSON into a TreeMap; an empty string gives an empty
	 * map. Parse errors propagate to the caller.
	 */
	public void handleCommandStartVideo(UscMessage uscMessage) throws Exception{
		CommandStartVideo commandStartVideo = (CommandStartVideo)uscMessage.getData();
		Map<String, Object> params =null;
		if(StringUtils.isEmpty( commandStartVideo.params)){
			params = new HashMap<String, Object>();
		}else{
			 params =(Map<String, Object>)JsonTools.get().StrToObj(commandStartVideo.params,TreeMap.class);
		}
		getVideoManager().showVideoPlayer(commandStartVideo.getUrl(), false,commandStartVideo.host,commandStartVideo.rotationInt,params);
	}


	/**
	 * An empty or missing destination list means the repository's selected-or-all ids. The command
	 * goes through send, so PersistantCommandsManager does not record it.
	 */
	private void forwardCommand(UscMessage uscMessage) {
		CommandForwardCommand data = (CommandForwardCommand) uscMessage.getData();
		List<String> dest = data.getDest();
		if(dest == null || dest.size() == 0)
			dest = Repository.get().getSelectedOrAll();
		CommandBase commandBase = data.getCommandBase();
		this.send((ArrayList)dest, commandBase);
		
		// To apply the command on the teacher side too, the message is published again with the
		// inner command as its data.
		if(data.isIncludeTeacher()){
			uscMessage.setData(commandBase);
			getConnectionManagerBase().getOnMessageArrived().notifyObservers(uscMessage);
		}
		
	}
	public void handleHandRaise(UscMessage uscMessage) {
		ClientMetaDataBase repositoryStudentData = Repository.get().findStudent(uscMessage.getFrom());
		
		CommandHandRaise commandHandRaise = (CommandHandRaise)uscMessage.getData();
		// The update is published only when the hand state actually changes.
		if(repositoryStudentData.isHand() != commandHandRaise.isRaise()){
			repositoryStudentData.setHand(commandHandRaise.isRaise());
			Repository.get().getOnUserUpdated().notifyObservers(repositoryStudentData);
		}
	}
	public void handleThumbnail(UscMessage uscMessage) {
		byte[] byteArray = Base64.decodeBase64(((CommandUpdateThumbnail)uscMessage.getData()).getBitmapBase64());
		Object image = getBitmapFromArray(byteArray);
		Repository.get().updateStudent(uscMessage.getFrom(), image);
		
	}
	public void handleThumbnailStream(UscMessage uscMessage) {
		CommandThumbnailStream commandThumbnail = (CommandThumbnailStream)uscMessage.getData();
		byte[] imageBytes = (byte[]) commandThumbnail.getImageBytes();
		
		// The limit defaults to Integer.MAX_VALUE, so nothing is rejected unless the
		// max_thumbnail_bytes preference is set lower.
		if(imageBytes.length > getMaxThumbnailBytes()){
			log.error("", new Exception("Ignoring too large thumbnail , size: " +imageBytes.length));
			return;
		}
		Object image = getBitmapFromArray(imageBytes);
		commandThumbnail.setImageBytes(null);//reset pointer
		Repository.get().updateStudent(uscMessage.getFrom(), image);
		onNewThumbail(uscMessage.getFrom(), image);
	}
	/**
	 * A hook with no behaviour, called after each accepted stream thumbnail; subclasses may
	 * override it.
	 */
	public void onNewThumbail(String from, Object image){
		
	}

	protected int getMaxThumbnailBytes() {
		return sharedPrefrencesAdapter.getInt("max_thumbnail_bytes", Integer.MAX_VALUE);
	}
	protected String getMemState() {
		return " total: "+ Runtime.getRuntime().totalMemory() + " free "+ Runtime.getRuntime().freeMemory() + " max " + Runtime.getRuntime().maxMemory(); 
	}
	public abstract Object getBitmapFromArray(byte[] imageBytes);
	
	/**
	 * Sends only to selected students, bypassing PersistantCommandsManager, so late joiners do not
	 * receive this command.
	 */
	public void sendToSelected( final CommandBase commandBase){
		final ArrayList<String> selectedIds = Repository.get().getSelectedIds();
		log.info("sending "+commandBase.toString()+" to " + StringUtils.join(selectedIds,","));
		this.send(selectedIds,commandBase);
	}
	
	public PersistantCommandsManager persistantCommandsManager = new PersistantCommandsManager();

	/**
	 * State is recorded before sending. An empty list goes to super.sendToAll, which skips this
	 * class's override and so is not recorded a second time.
	 */
	public void sendToList( CommandBase commandbase, ArrayList<String> selectedOrAll) {
		
		this.persistantCommandsManager.sendToSelectedOrAll(commandbase,selectedOrAll);
		
		if(selectedOrAll.size() ==0){
			super.sendToAll(commandbase);
		}else{
			super.send(selectedOrAll,commandbase);
		}
	}

	public void sendToSelectedOrAll(CommandBase commandbase) {
		sendToList( commandbase, Repository.get().getSelectedIds());
	}
	
	@Override
	public void sendToAll(CommandBase commandBase){
		final List<ClientMetaDataBase> all = Repository.get().getAll();
		ArrayList<String> selectedOrAll = new ArrayList<String>();
		for (ClientMetaDataBase clientMetaDataBase : all) {
			selectedOrAll.add(clientMetaDataBase.getId());
		}
		this.persistantCommandsManager.sendToSelectedOrAll(commandBase,selectedOrAll);
		
		super.sendToAll(commandBase);
	}

	@Override
	public void initAsyncOnce() {
		if(!this.isFirstTime) return;
		this.isFirstTime = false;
		setType("TEACHER");
		this.setConnectionManagerBase(this.uscFactory.createTeacherSimpleConnectionManager(this));
		persistantCommandsManager.init(this);
		ConnectionsLimiterManger.get().init(this);
		
		super.initAsyncOnce();
	}

	/**
	 * Assumes the connection manager set in initAsyncOnce; called earlier, the cast or a null
	 * result breaks callers.
	 */
	public TeacherSimpleConnectionManager getTeacherSimpleConnectionManager() {
		return (TeacherSimpleConnectionManager)getConnectionManagerBase();
	}

	public void OnCommandFailedMsg(Exception e) {
		log.error("",e);
	}
	public void OnCommandSuccess(String command) {
		log.info("todo success... :" + command);
	}

}
