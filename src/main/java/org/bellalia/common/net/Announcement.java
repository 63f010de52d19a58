/*
 * Message announcing a participant by id and type, with a send time and a string-keyed header map.
 * It caches a JSON rendering of itself in jsonStr, refreshed only by the two-argument constructor,
 * setId, putHeader, removeHeader and direct updateJsonStr calls; getString returns that cache. The
 * InetAddress and the cache itself are JsonIgnore fields, so they stay out of the JSON.
 * checkTimeout compares announcementTime with the current clock.
 */
package org.bellalia.common.net;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.JsonTools;

public class Announcement implements Serializable {

	static Logger log = LoggerFactory.getLogger(Announcement.class);
	private static final long serialVersionUID = 1L;
	String  id;
	String  type;
	Date announcementTime;
	@JsonIgnore
	InetAddress inetAddress;
	@JsonIgnore
	String jsonStr;
	HashMap<String, String> headers = new HashMap<>();

	public Announcement() {
	}

	/**
	 * The time is set before the JSON is built so the cached string includes announcementTime.
	 */
	public Announcement(String id, String type) {
		super();
		this.id = id;
		this.type = type;
		updateTime();
		updateJsonStr();
	}

	
	public HashMap<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(HashMap<String, String> headers) {
		this.headers = headers;
	}

	public void putHeader (String key ,String value){
		headers.put(key, value);
		updateJsonStr();
	}

	public void removeHeader (String key){
		headers.remove(key);
		updateJsonStr();
	}



	/**
	 * A serialization failure is logged and leaves the previous jsonStr in place.
	 */
	public void updateJsonStr (){
		try {
			jsonStr = JsonTools.get().ObjToString(this);
		} catch (Exception e) {
			log.error ("",e);
		}		
	}

	@JsonIgnore
	public InetAddress getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public Date getAnnouncementTime() {
		return announcementTime;
	}

	public void setAnnouncementTime(Date announcementTime) {
		this.announcementTime = announcementTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		updateJsonStr();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}




	/**
	 * True once more than announceTimeOut milliseconds have passed: sent at 1000, checked at 21500
	 * with 20000 gives 20500 > 20000, true. announcementTime must be set, which the no-argument
	 * constructor does not do.
	 */
	public boolean checkTimeout(int announceTimeOut) {
		Date now = new Date();
		return now.getTime() - announcementTime.getTime() > announceTimeOut;
	}

	@Override
	public String toString() {
		return "Announcement [id=" + id + ", type=" + type
				+ ", announcementTime=" + announcementTime + "]";
	}

	public void updateTime() {
		announcementTime = new Date();
	}	

	@JsonIgnore
	public String getString (){
		return jsonStr;
	}


}
