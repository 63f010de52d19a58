/*
 * Handles the start-session command for shared web content. It opens the student web activity, and
 * when a function or arguments come with the command it also broadcasts them as "shared_wb_func".
 * The launch needs a non-empty base URL, but the broadcast does not depend on it, so a page that
 * is already open can run the function.
 */
package org.bellalia.student.sharedweb;

import android.content.Intent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandSWebStartSession;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.student.StudentClassControler;

public class SharedWebManager {

	
	static Logger log = LoggerFactory.getLogger(SharedWebManager.class);
	
	public static SharedWebManager get() {
		return Holder.INSTANCE;
	}

	public static class Holder {
		static final SharedWebManager INSTANCE = new SharedWebManager();
	}

	private SharedWebManager() {
	}
	
	public void handleCommandSWebStartSession(CommandSWebStartSession cmd) throws Exception {

		try{

			Intent sharedWebIntent=new Intent(StudentClassControler.get().getAppContext(),StudentSWebMainActivity.class);
				sharedWebIntent.putExtra("sweb_entry", cmd.getBaseUrl());
				if(cmd.getArgs()!=null)
					sharedWebIntent.putExtra("args",cmd.getArgs());
				if(StringUtils.isNotEmpty(cmd.getFunc()))
					sharedWebIntent.putExtra("func", cmd.getFunc());
				// With an empty base URL no activity is started, but func and args still reach
				// listeners through the broadcast below.
				if(StringUtils.isNotEmpty(cmd.getBaseUrl()))
					ActivityTools.startActivityFromService(false, StudentClassControler.get().getAppContext(), StudentSWebMainActivity.class.getCanonicalName(), sharedWebIntent, true);
				
				if(cmd.getArgs()!=null || StringUtils.isNotEmpty(cmd.getFunc())){
					Intent broadcastIntent=new Intent("shared_wb_func");
					broadcastIntent.putExtra("func",cmd.getFunc());
					broadcastIntent.putExtra("args",cmd.getArgs());
					StudentClassControler.get().getAppContext().sendBroadcast(broadcastIntent);
				}
				
			}
			catch(Exception e){
				// Failures are logged here and not passed on to the caller.
				log.error("",e);
			}
		}

	
	
}
