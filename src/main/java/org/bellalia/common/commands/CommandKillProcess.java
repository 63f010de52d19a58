/*
 * Keeps a list of command strings as one JSON text in comandsToKillString, which is the only
 * stored state. The getter parses that text into a list through JsonTools. The setter parses it,
 * appends one entry and writes the whole list back as JSON.
 */
package org.bellalia.common.commands;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.commons.tools.JsonTools;

public class CommandKillProcess extends CommandBase {

	private static final long serialVersionUID = 1L;
	public String comandsToKillString;

	public ArrayList<String> getComandToKill() throws JsonParseException, JsonMappingException, IOException {
		ArrayList<String> retval = (StringUtils.isNotEmpty(comandsToKillString))? 
				  (ArrayList<String>)JsonTools.get().StrToObj(comandsToKillString, ArrayList.class)
				: new ArrayList<String>(); 
				
		return retval;
	}
	/**
	 * Appends rather than replaces, so calling it with "a" and then "b" leaves a two-entry list;
	 * empty or null text starts a new list.
	 */
	public void setComandToKill(String commandToKill) throws JsonParseException, JsonMappingException, IOException {
		ArrayList<String> comandsToKill = (StringUtils.isNotEmpty(comandsToKillString))? 
				  (ArrayList<String>)JsonTools.get().StrToObj(comandsToKillString, ArrayList.class)
				: new ArrayList<String>(); 
				
		comandsToKill.add(commandToKill);
		comandsToKillString = JsonTools.get().ObjToString(comandsToKill);
	}
	
}
