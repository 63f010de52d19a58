/*
 * Command carrying a list of SerializablePath objects with the source resolution as a
 * SerializablePoint; after JSON deserialization, postJsonDeserialize runs the base step and then
 * each path's own step.
 */
package org.bellalia.common.commands;

import java.io.IOException;
import java.util.ArrayList;

import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;

public class CommandWBUpdate extends CommandBase {
	private static final long serialVersionUID = 1L;	
	SerializablePoint srcResolution;		
	ArrayList<SerializablePath> paths = new ArrayList<SerializablePath>();
	public SerializablePoint getSrcResolution() {
		return srcResolution;
	}
	public void setSrcResolution(SerializablePoint srcResolution) {
		this.srcResolution = srcResolution;
	}
	public ArrayList<SerializablePath> getPaths() {
		return paths;
	}
	public void setPaths(ArrayList<SerializablePath> paths) {
		this.paths = paths;
	}
	@Override
	public void postJsonDeserialize() throws IOException {
		// Base class work runs first, then paths are visited in list order; an empty list adds no
		// work.
		super.postJsonDeserialize();
		for(SerializablePath path:paths){
			path.postJsonDeserialize();
		}
	}
	
	
}
