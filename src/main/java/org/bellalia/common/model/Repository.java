/*
 * Keeps one process-wide registry of connected clients, keyed by id in a concurrent map, with a
 * parallel list of ids in arrival order so callers can address clients by position. Adding,
 * updating and removing entries fire the onUserAdded, onUserUpdated and onUserRemoved observables
 * so listeners can react. The full flag stops new ids from being admitted while still letting
 * known ids refresh their data. Query methods walk the map values and filter by type, selection or
 * IP address.
 */
package org.bellalia.common.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.commons.tools.UscObservable;

public class Repository {

	static Logger log = LoggerFactory.getLogger(Repository.class);

// single ton part
	public static class Holder {
		/**
		 * Holder idiom: the instance is built when Holder is first loaded, which happens on the
		 * first call to get(), and class loading makes that creation happen once.
		 */
		static final Repository INSTANCE = new Repository();
	}

	public static Repository get() {
		return Holder.INSTANCE;
	}

	private Repository() {
	}
// end single ton



	public boolean full = false;

	ConcurrentHashMap<String, ClientMetaDataBase> clients = new ConcurrentHashMap<>();
	/**
	 * Backing list for clientsOrder; ids are added and removed through the synchronized wrapper,
	 * not through this list directly.
	 */
	ArrayList<String> _clientsOrder = new ArrayList<String>();
	/**
	 * Ids listed here are reported by getTeachers with a " full" suffix.
	 */
	public HashSet<String> limitedTeachers = new HashSet<String>();

	UscObservable onUserAdded = new UscObservable();
	UscObservable onUserRemoved = new UscObservable();
	UscObservable onUserUpdated= new UscObservable();

	/**
	 * Ids in the order they were first added; getStudent(i) maps a position to an id through this
	 * list, so every put or remove on clients is paired with the same change here.
	 */
	List<String> clientsOrder =
			Collections.synchronizedList(_clientsOrder);


	public UscObservable getOnUserUpdated() {
		return onUserUpdated;
	}
	public void setOnUserUpdated(UscObservable onUserUpdated) {
		this.onUserUpdated = onUserUpdated;
	}
	public UscObservable getOnUserRemoved() {
		return onUserRemoved;
	}
	public void setOnUserRemoved(UscObservable onUserRemoved) {
		this.onUserRemoved = onUserRemoved;
	}
	public UscObservable getOnUserAdded() {
		return onUserAdded;
	}
	public void setOnUserAdded(UscObservable onUserAdded) {
		this.onUserAdded = onUserAdded;
	}
	/**
	 * Synchronized so the lookup and the put cannot interleave with another add for the same id. A
	 * message equal to the stored one returns with no event; a differing one copies its user data
	 * and IP into the stored object, which keeps the stored instance and its slot in the order
	 * list. Both the update and the new-entry paths notify onUserAdded with the incoming message,
	 * not the stored one.
	 */
	public synchronized void addStudent(ClientMetaDataBase message) {
		ClientMetaDataBase existingClient = findStudent(message.getId());
		if (existingClient != null){
			if (message.equals(existingClient))
				return;
			log.info("updating connected student: " +message.toString());
			existingClient.setUserData(message.getUserData());
			existingClient.setIpAddress((message.getIpAddress()));
		} else{
			if (full) {
				log.info("class full can't add new student: " +message.toString());
				return;
			}
			log.info("adding new student: " +message.toString());
			clients.put(message.getId(), message);
			clientsOrder.add(message.getId());
		}
		onUserAdded.notifyObservers(message);
	}

	/**
	 * i is a position in arrival order, from 0 to size()-1.
	 */
	public ClientMetaDataBase getStudent(int i) {
		String u = clientsOrder.get(i);
		return clients.get(u);
	}

	public int size() {
		return clients.size();
	}

	/**
	 * Teachers are never removed here and unknown ids return quietly. The id leaves both the map
	 * and the order list before onUserRemoved fires with the removed entry.
	 */
	public void removeStudent(String uuid) {
		log.debug("removing : " + uuid);
		ClientMetaDataBase c = clients.get(uuid);
		if (c==null){
			return;
		}
		//don't remove teacher
		if (c.isTeacher()){
			log.debug("will not remove teacher : " + uuid);
			return;
		}

		ClientMetaDataBase remove = clients.remove(uuid);
		if (remove != null) {
			clientsOrder.remove(uuid);
			onUserRemoved.notifyObservers(remove);
		}
	}

	/**
	 * True when the client has no "limit" header; any exception, including an id that is not
	 * registered, also yields true.
	 */
	public boolean isNonActivationTeacher (String id){
		try {
			return !clients.get(id).headers.containsKey("limit");
		} catch (Exception e) {
			log.error("", e);
			return true;
		}
	}

	/**
	 * True only when the "limit" header equals "full" ignoring case; a missing header, an
	 * unregistered id or any exception gives false.
	 */
	public boolean isTeacherFull (String id){
		try {
			if (clients.get(id).headers.containsKey("limit"))
				return clients.get(id).headers.get("limit").equalsIgnoreCase("full");
			else
				return false;
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
	}

	
	public ClientMetaDataBase findStudent(String uuid) {
		return clients.get(uuid);
	}

	public List<ClientMetaDataBase> getAll() {
		return new ArrayList<ClientMetaDataBase>(clients.values());
	}

	/**
	 * Skips both the update and the event when the bitmap matches the stored one, so observers
	 * hear only about real changes; exceptions are logged and swallowed.
	 */
	public void updateStudent(String uuid, Object bitmap) {
		try {
			ClientMetaDataBase u = findStudent(uuid);
			if (u == null){
				log.warn(uuid + " not registered, cant update");
				return;
			}

			if (u.isBitmapEqual(bitmap))
				return;
			u.setBitmap(bitmap);
			onUserUpdated.notifyObservers(u);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * i is a position in arrival order, as in getStudent.
	 */
	public void invertSelected(int i) {
		ClientMetaDataBase student = getStudent(i);
		student.invertSelected();
		onUserUpdated.notifyObservers(student);
	}

	public void setStudentSelected(String id, boolean logical) {
		ClientMetaDataBase student = getUserById(id);
		student.setSelected(logical);
		onUserUpdated.notifyObservers(student);
	}

	public ArrayList<ClientMetaDataBase> getSelected() {
		ArrayList<ClientMetaDataBase> ret = new ArrayList<ClientMetaDataBase>();

		for (ClientMetaDataBase u : clients.values()) {
			if (u.isSelected())
				ret.add(u);
		}
		return ret;
	}

	public ArrayList<String> getSelectedIds() {
		ArrayList<String> ret = new ArrayList<String>();

		for (ClientMetaDataBase u : clients.values()) {
			if (u.isSelected())
				ret.add(u.getId());
		}
		return ret;
	}

	/**
	 * Falls back to every id when nothing is selected, so the result is empty only when the
	 * repository itself is empty.
	 */
	public ArrayList<String> getSelectedOrAll() {
		ArrayList<String> selectedIds = getSelectedIds();
		if (selectedIds.size() == 0){
			List<ClientMetaDataBase> all = getAll();
			for (ClientMetaDataBase u: all) {
				selectedIds.add(u.getId());
			}
		}
		return selectedIds;
	}

	/**
	 * notifyObservers is called with no argument here, signalling a change to many clients rather
	 * than one.
	 */
	public void clearHands() {
		for (ClientMetaDataBase u : clients.values()) {
			u.setHand(false);
		}
		onUserUpdated.notifyObservers();

	}

	/**
	 * Teachers in limitedTeachers come back as "<id> full", so callers must strip the suffix to
	 * recover the id.
	 */
	public ArrayList<String> getTeachers() {
		ArrayList<String> ret = new ArrayList<String>();

		for (ClientMetaDataBase u : clients.values()) {
			if (u.getUserData().getType().equalsIgnoreCase("teacher")){
				if (limitedTeachers.contains(u.getId())){
					ret.add(u.getId() + " full");
				} else
					ret.add(u.getId());

			}
		}
		return ret;
	}

	public ArrayList<String> getStudents() {
		ArrayList<String> ret = new ArrayList<String>();

		for (ClientMetaDataBase u : clients.values()) {
			if (u.getUserData().getType().equalsIgnoreCase("student"))
				ret.add(u.getId());
		}
		return ret;
	}

	public ArrayList<ClientMetaDataBase> getStudentsData() {
		ArrayList<ClientMetaDataBase> ret = new ArrayList<ClientMetaDataBase>();

		for (ClientMetaDataBase u : clients.values()) {
			if (u.getUserData().getType().equalsIgnoreCase("student"))
				ret.add(u);
		}
		return ret;
	}

	/**
	 * Returns the first matching id in map iteration order, which is unspecified; getUsersByIp
	 * returns every match.
	 */
	public String getUserByIp(String ip) {
		for (ClientMetaDataBase u : clients.values()) {
			if (u.getIpAddress().equalsIgnoreCase(ip))
				return u.getId();
		}
		return null;
	}
	
	public ClientMetaDataBase getClientMetaDataBaseByIp(String ip) {
		for (ClientMetaDataBase u : clients.values()) {
			if (u.getIpAddress().equalsIgnoreCase(ip))
				return u;
		}
		return null;
	}

	public ArrayList<String>  getUsersByIp(String ip) {
		ArrayList<String> ret = new ArrayList<String>();
		for (ClientMetaDataBase u : clients.values()) {
			if (u.getIpAddress().equalsIgnoreCase(ip))
				ret.add(u.getId());
		}
		return ret;		

	}

	public ClientMetaDataBase getUserById(String id) {
		return findStudent(id);
	}

	/**
	 * Matches the type case-insensitively together with the user data's local discovery port;
	 * returns null when no teacher matches.
	 */
	public ClientMetaDataBase getTeacherByPort(int port) {
		for (ClientMetaDataBase u : clients.values()) {
			if ((u.getUserData().getType().equalsIgnoreCase("TEACHER")) && u.getUserData().getLocalDiscoveryPort()==port){
				return u;
			}
		}
		return null;
	}

	public void setSelectionAll(boolean selection) {
		for (ClientMetaDataBase u : clients.values()) {
			u.setSelected(selection);
		}
		onUserUpdated.notifyObservers();
	}

}
