/*
 * Stores key/value settings as one JSON text in configs. addValue parses the text into a map, puts
 * one pair and serialises it again. getConfigs parses the current text.
 */
package org.bellalia.common.commands;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.commons.tools.JsonTools;

public class CommandSendConfig extends CommandBase {

	private static final long serialVersionUID = 1L;

	public String configs = "";
	
	public CommandSendConfig() {
	}
	
	/**
	 * A repeated key overwrites its earlier value, so addValue("x",1) followed by addValue("x",2)
	 * leaves x=2; empty configs starts a new map.
	 */
	public void addValue(String key, Object value) throws JsonParseException, JsonMappingException, IOException {
		HashMap<String, Object> tempMap = (StringUtils.isNotEmpty(configs))? 
				(HashMap<String, Object>)JsonTools.get().StrToObj(configs, HashMap.class) 
				: new HashMap<String, Object>(); 
		tempMap.put(key, value);
		configs = JsonTools.get().ObjToString(tempMap);
	}
	
	public  HashMap<String, Object> getConfigs() throws JsonParseException, JsonMappingException, IOException {
		return (StringUtils.isNotEmpty(configs))? 
				(HashMap<String, Object>)JsonTools.get().StrToObj(configs, HashMap.class) 
				: new HashMap<String, Object>(); 
	}

}
