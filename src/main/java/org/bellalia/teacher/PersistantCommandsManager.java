/*
 * Remembers which commands the teacher last sent, and to whom, so that they can be sent again to
 * students who join, finish a handshake or resume later. It keeps three separate tracks, each with
 * a "to all" flag and a map of student ids: one general persistent command (video, silence or
 * teacher viewer, cleared by stop-all), network blocking, and kiosk policy. The controller calls
 * sendToSelectedOrAll before each send to update these tracks. init hooks the repository's
 * user-added event and the connection manager's handshake event, and both call onStudentAdded.
 * onStudentAdded queues one ApplyCommandRunnable on the controller's executor for each track that
 * covers the student.
 */
package org.bellalia.teacher;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandBlockNetwork;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandKioskStop;
import org.bellalia.common.commands.CommandSendKioskPolicy;
import org.bellalia.common.commands.CommandSilence;
import org.bellalia.common.commands.CommandStartVideo;
import org.bellalia.common.commands.CommandStopAll;
import org.bellalia.common.commands.CommandTeacherViewer;
import org.bellalia.common.model.Repository;

public class PersistantCommandsManager {
	static Logger log = LoggerFactory.getLogger(PersistantCommandsManager.class);


	/**
	 * An empty list, or one whose size equals the repository's size, counts as "all"; only the
	 * count is compared, not the ids. Commands outside the kiosk, network-block and four
	 * persistent types return without changing any state, and exceptions are logged rather than
	 * thrown.
	 */
	public void sendToSelectedOrAll(CommandBase commandbase, ArrayList<String> selectedOrAll) {
		try {
			// Example of a kiosk stop: a policy went to all of a, b and c, then a stop arrives for
			// [b]. keepAllBut fills the map with a, b and c, b is then removed, and a and c keep
			// the policy with the flag now false.
			if(commandbase instanceof CommandKioskStop){
				log.debug("CommandKioskStop detected");
				if(selectedOrAll.size() == 0
					|| Repository.get().size() == selectedOrAll.size() ){
					currentCommandSendKioskPolicy = null;
					log.debug("all selected;remove all from \"Policy\" persistent list");
					istoAllKioskPolicy = false;
					currentCommandSendKioskPolicyStudents.clear();
				}
				else{
					// the others keep a policy sent to all
					keepAllBut(istoAllKioskPolicy, currentCommandSendKioskPolicyStudents);
					// This must run after keepAllBut, which reads the old flag to decide whether
					// to expand it into a list.
					istoAllKioskPolicy = false;
					for (String studentId : selectedOrAll) {
						log.debug("removed " +studentId+" from \"Policy\" persistent list");
						try {
							currentCommandSendKioskPolicyStudents.remove(studentId);
						} catch (Exception e) {
							log.error("",e);
						}
					}
				}
				return;
			}else if(commandbase instanceof CommandSendKioskPolicy){
				log.debug("CommandSendKioskPolicy detected");
				currentCommandSendKioskPolicy = (CommandSendKioskPolicy)commandbase;
				// A new policy replaces the previous one. When it goes to all, the per-student map
				// is cleared because the flag alone covers everyone.
				istoAllKioskPolicy = selectedOrAll.size() == 0
					|| Repository.get().size() == selectedOrAll.size();
				if(istoAllKioskPolicy){
					currentCommandSendKioskPolicyStudents.clear();
				}
				else{
					// A partial policy adds to the existing map rather than replacing it, so
					// students from an earlier partial send keep their entry.
					for (String studentId : selectedOrAll) {
						log.debug("added " + studentId +" to \"Policy\" persistent list");
						currentCommandSendKioskPolicyStudents.put(studentId, studentId);
					}
				}
				return;
			}else if(commandbase instanceof CommandBlockNetwork ){
				log.debug("CommandBlockNetwork detected");
				currentCommandBlockNetwork = (CommandBlockNetwork) commandbase;
				// An unblock to all clears the list. A partial unblock first turns a block-to-all
				// into an explicit list, then removes the selected ids, so the others stay
				// blocked.
				if(!currentCommandBlockNetwork.isBlock()){
					log.debug("isBlock=false; clearing the currentCommandNetworkBlockStudents list.");
					if (selectedOrAll.size() == 0
						|| Repository.get().size() == selectedOrAll.size()) {
						log.debug("all selected.");
						currentCommandNetworkBlockStudents.clear();
					} else {
						// the others stay blocked
						keepAllBut(istoAllBlockNetwork, currentCommandNetworkBlockStudents);
						for (String studentId : selectedOrAll) {
							log.debug("removed " +studentId+" from \"Network Block\" persistent list");
							try {
								currentCommandNetworkBlockStudents.remove(studentId);
							} catch (Exception e) {
								log.error("",e);
							}
						}
					}
					// After any unblock the to-all flag is false; students who are still blocked
					// are covered only by the map.
					istoAllBlockNetwork = false;
					return;
				}else {
					if (selectedOrAll.size() == 0
						|| Repository.get().size() == selectedOrAll.size()) {
						log.debug("all selected.");
						istoAllBlockNetwork = true;
						currentCommandNetworkBlockStudents.clear();
					} else {
						// A partial block leaves istoAllBlockNetwork unchanged, so an earlier
						// block-to-all still covers every student.
						for (String studentId : selectedOrAll) {
							log.debug("added " +studentId+" to \"Network Block\" persistent list");
							currentCommandNetworkBlockStudents.put(studentId, studentId);
						}
					}
				}
				return;
			}
			//Persistent commands...
			else if(commandbase instanceof CommandStopAll ||
				commandbase instanceof CommandStartVideo ||
				commandbase instanceof CommandSilence ||
				commandbase instanceof CommandTeacherViewer){
			}
			else{
				// Non-persistent commands leave all state as it was.
				return;
			}
			
			if (commandbase instanceof CommandStopAll) {
				this.currCommand = null;// stops are not persistent
				istoAll = false;
				currentCommandStudents.clear();
				log.debug("PersistantCommandsManager doing stop");
				return;
			}else{
				// A new persistent command replaces the previous one and forgets its recipients
				// before the new scope is worked out.
				this.currCommand = commandbase;
				istoAll = false;
				currentCommandStudents.clear();
			}
			if (selectedOrAll.size() == 0) {
				log.debug("sel size is 0 setting toall=true");
				istoAll = true;
			}

			if( Repository.get().size() == selectedOrAll.size()){
				istoAll = true;
				log.debug("selected all students setting toall=true");
			}
			
			// With istoAll set the map stays empty, since onStudentAdded checks the flag first.
			if(!istoAll){
				for (String string : selectedOrAll) {
					log.debug("added " +string+" to persistent list");
					currentCommandStudents.put(string,string);
				}
			}
		} catch (Exception e) {
			log.error("",e);
		}
	}

	/**
	 * istoAll, currCommand and currentCommandStudents decide what onStudentAdded sends on the
	 * general track; the maps use the student id as both key and value.
	 */
	boolean istoAll=false;
	CommandBase currCommand;
	ConcurrentHashMap<String, String> currentCommandStudents = new ConcurrentHashMap<String,String>();
	CommandBlockNetwork currentCommandBlockNetwork;
	boolean istoAllBlockNetwork = false;
	ConcurrentHashMap<String, String> currentCommandNetworkBlockStudents = new ConcurrentHashMap<String,String>();
	/**
	 * onStudentAdded replays a policy only while this is non-null, which a kiosk stop to all
	 * resets.
	 */
	CommandSendKioskPolicy currentCommandSendKioskPolicy;
	boolean istoAllKioskPolicy = false;
	ConcurrentHashMap<String, String> currentCommandSendKioskPolicyStudents = new ConcurrentHashMap<String,String>();

	/** When a command went to all, lists every student by name, so that some can be taken out. */
	private void keepAllBut(boolean istoAll, ConcurrentHashMap<String, String> students) {
		// Does nothing when the flag is false, leaving an explicit list as it is.
		if (istoAll) {
			for (String studentId : Repository.get().getStudents()) {
				students.put(studentId, studentId);
			}
		}
	}
	
	private TeacherClassControllerBase teacherClassControllerBase;
	/**
	 * Must be called before any student event arrives, since onStudentAdded uses the stored
	 * controller to reach its executor. If both events fire for one student, the commands are
	 * queued once for each.
	 */
	public void init(
			final TeacherClassControllerBase teacherClassControllerBase) {
		this.teacherClassControllerBase = teacherClassControllerBase;
		Repository.get().getOnUserAdded().addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object arg) {
				try {
					// The user-added argument is cast to ClientMetaDataBase; a wrong type is
					// logged and ignored.
					ClientMetaDataBase data = (ClientMetaDataBase)arg;
					onStudentAdded(data.getId());
				} catch (Exception e) {
					log.error("",e);
				}
			}
		});
		teacherClassControllerBase.getTeacherSimpleConnectionManager().handshakeDone.addObserver(new Observer() {
			
			@Override
			public void update(Observable o, Object arg) {
				try {
					CommandHandshake handshake = (CommandHandshake)arg;
					log.debug("On handshakeDone "+ handshake.getUserData().getId());
					onStudentAdded(handshake.getUserData().getId());
				} catch (Exception e) {
					log.error("",e);
				}
				
			}
		});
	
	}

	public void onStudentResumed(final ClientMetaDataBase clientData) {
		this.onStudentAdded(clientData.getId());
	}

	/**
	 * Checks the three tracks independently, so one student may be sent up to three commands, each
	 * queued as its own task.
	 */
	private void onStudentAdded(String clientId) {
		if(istoAll || currentCommandStudents.containsKey(clientId)){
			log.debug("onStudentAdded, sending to new student: istoall: "+
				istoAll +
				" student: "+clientId);
			teacherClassControllerBase.getThreadExecutor().execute(
					new ApplyCommandRunnable(
							this.currCommand,
							clientId));
		}else{
			log.debug("onStudentAdded, not sending to new student: istoall: "+
					istoAll +
				" student: "+clientId);
		}
		
		if(istoAllBlockNetwork || currentCommandNetworkBlockStudents.containsKey(clientId)){
			log.debug("onStudentAdded, sending CommandBlockNetwork to new student: istoAllBlockNetwork: "+
					istoAllBlockNetwork +
				" student: "+clientId);
			// A fresh CommandBlockNetwork(true) is sent rather than the stored command, because
			// only blocking is replayed.
			teacherClassControllerBase.getThreadExecutor().execute(
					new ApplyCommandRunnable(
							new CommandBlockNetwork(true),
							clientId));
		}else{
			log.debug("onStudentAdded, not sending to CommandBlockNetwork new student: istoAllBlockNetwork: "+
					istoAllBlockNetwork +
					" student: "+clientId);
		}
		
		if(currentCommandSendKioskPolicy != null
			&& (istoAllKioskPolicy ||
				currentCommandSendKioskPolicyStudents.containsKey(clientId))
				){
			log.debug("onStudentAdded, sending CommandSendKioskPolicy to new student: "+
					clientId);
			teacherClassControllerBase.getThreadExecutor().execute(
					new ApplyCommandRunnable(
							currentCommandSendKioskPolicy,
							clientId));
		}
		
	}
	
	/**
	 * Sends one command to one student on an executor thread, logging any failure instead of
	 * propagating it.
	 */
	class ApplyCommandRunnable implements Runnable{
		CommandBase commandBase;
		String studentId;
		public ApplyCommandRunnable(CommandBase commandBase, String studentId) {
			this.commandBase = commandBase;
			this.studentId = studentId;
		}
		
		@Override
		public void run() {
			try {
				log.debug("sending persistent command, "+commandBase.toString()+" to " + studentId);
				teacherClassControllerBase.send(studentId, commandBase);
			} catch (Exception e) {
				log.error("",e);
			}
		}
		
	}
}
