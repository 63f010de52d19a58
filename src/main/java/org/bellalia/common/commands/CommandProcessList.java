/*
 * Accumulates process entries in procs as JSON text. addProcess parses the current text into a map
 * keyed by executable path, adds one entry and serialises it again. getProcesses parses the same
 * text back. showAll is a separate flag, set by the constructor or setter.
 */
package org.bellalia.common.commands;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.commons.tools.JsonTools;

public class CommandProcessList extends CommandBase {
	private static final long serialVersionUID = 1L;

	public CommandProcessList(boolean showAll) {
		this.showAll = showAll;
	}
	public CommandProcessList() {
	}
	public String procs = "";

	public void setShowAll(boolean shoAll) {
		this.showAll = shoAll;
	}

	public boolean getShowAll() {
		return showAll;
	}
	
	boolean showAll;

	/**
	 * Each path maps to a fresh one-entry map of processName to time, so a repeated executablePath
	 * replaces the earlier entry: ("/bin/a","a","1") followed by ("/bin/a","b","2") leaves only
	 * {b=2}.
	 */
	public void addProcess(String executablePath, String processName, String time) throws JsonParseException, JsonMappingException, IOException {
		HashMap<String, HashMap<String, String>> tempMap = 
				(StringUtils.isNotEmpty(procs))? 
						(HashMap<String, HashMap<String, String>>)JsonTools.get().StrToObj(procs, HashMap.class) 
						: new HashMap<String, HashMap<String, String>>(); 
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put(processName, time);
		tempMap.put(executablePath, temp);
		procs= JsonTools.get().ObjToString(tempMap);
	}
	
	public  HashMap<String, HashMap<String, String>> getProcesses() throws JsonParseException, JsonMappingException, IOException {
		return (StringUtils.isNotEmpty(procs))? 
				(HashMap<String, HashMap<String, String>>)JsonTools.get().StrToObj(procs, HashMap.class) 
				: new HashMap<String, HashMap<String, String>>(); 
	}
}
