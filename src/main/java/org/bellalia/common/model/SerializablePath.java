/*
 * Describes one drawn shape as a start point, a list of following points, paint settings and a
 * shape type from the constants below, plus an owner id and a serial number. Free-form metadata
 * lives in a transient map that crosses serialization as a JSON string: writeObject encodes the
 * map before the default write, and readObject or postJsonDeserialize decode it back.
 */
package org.bellalia.common.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.JsonTools;

public class SerializablePath implements Serializable {

	public static final String CURVE = "CURVE";
	public static final String LINE = "LINE";
	public static final String ARROW = "ARROW";
	public static final String ELIPSE = "ELIPSE";
	public static final String RECT = "RECT";
	public static final String TRIANGLE = "TRIANGLE";
	public static final String TRIANGLE_EQUAL = "TRIANGLE_EQUAL";
	public static final String STAR = "STAR";
	public static final String CIRCLE = "CIRCLE";
	public static final String TEXT = "TEXT";

	private static final long serialVersionUID = 1L;

	static Logger log = LoggerFactory.getLogger(SerializablePath.class);


	public SerializablePoint moveTo = new SerializablePoint(0,0);
	public ArrayList<SerializablePoint> lineTo = new ArrayList<>();
	public SerializablePaint serializablePaint;
	public String shapeType = CURVE;

	/**
	 * JSON copy of metaData; refreshed only when writeObject runs.
	 */
	public String metaDataJsonStr;
	transient public HashMap metaData=null;
	public boolean updated;
	public String ownerID ="";
	public int serial = 0;
	

	public void setOwnerID(String ownerID) {
		this.ownerID = ownerID;
	}

	public void setSerialNum(int serial) {
		this.serial = serial;
	}

	/**
	 * defaultReadObject restores metaDataJsonStr first, and the transient map is then rebuilt from
	 * it.
	 */
	private void readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		if (metaDataJsonStr!=null)
			metaData = (HashMap) JsonTools.get().StrToObj(metaDataJsonStr, HashMap.class);
	}

	/**
	 * Encoding must come before defaultWriteObject, or the stream would carry the previous string;
	 * a null map leaves any earlier string unchanged.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		if (metaData != null){
			this.metaDataJsonStr = JsonTools.get().ObjToString(this.metaData);
		}
		oos.defaultWriteObject();
	}

	public void putText(String text){
		if (metaData == null)
			metaData = new HashMap();
		metaData.put("text", text);
	}

	/**
	 * Stores "Double tap to edit" as the text when none is present, so reading the text can create
	 * metaData as a side effect.
	 */
	public String getText(){
		if (metaData==null)
			putText("Double tap to edit");
		if (!metaData.containsKey("text"))
			putText("Double tap to edit");
		return (String) metaData.get("text");
	}


	/**
	 * Repeats readObject's decoding for objects whose fields are filled without Java
	 * deserialization, where readObject never runs and metaData would stay null.
	 */
	public void postJsonDeserialize ()throws IOException {
		if (metaDataJsonStr!=null)
			metaData = (HashMap) JsonTools.get().StrToObj(metaDataJsonStr, HashMap.class);
	}

}
