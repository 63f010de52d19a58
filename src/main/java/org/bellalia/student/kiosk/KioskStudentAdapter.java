/*
 * Connects the kiosk launcher to the student's class messages. init wires observers in both
 * directions. A kiosk-stop command ends the kiosk and clears the "auto_policy_active" preference.
 * A send-policy command parses the JSON policy, saves it, starts the kiosk and then sets or clears
 * that flag. When the launcher later reports that the kiosk stopped, onPolicyStopped may remove
 * this app's device admin.
 */
package org.bellalia.student.kiosk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.ConfigManager;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;
import com.bellalia.mdmlauncher.ui.KioskSettingsUIMananger;
import com.bellalia.mdmlauncher.ui.LocalPolicyStorageProvider;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandKioskStop;
import org.bellalia.common.commands.CommandSendKioskPolicy;
import org.bellalia.common.net.UscMessage;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.UscDeviceAdminReceiver;

public class KioskStudentAdapter {
	static Logger log = LoggerFactory.getLogger(KioskStudentAdapter.class);
	
	/**
	 * Fires on LauncherManager's kiosk-stopped observable once init has registered it. The admin
	 * is removed only when both ProcessTools.knox and the "preference_device_admin" preference are
	 * false. Any failure is logged, not passed back to the notifier.
	 */
	private Observer onPolicyStopped = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			try{
				boolean dm=StudentClassControler.get().sharedPrefrencesAdapter.getBoolean("preference_device_admin", false);
				if(!ProcessTools.knox && !dm)
				{
					
					 DevicePolicyManager mDPM;
					 ComponentName mDPM_ComponentName;
					 
					 mDPM = (DevicePolicyManager)StudentClassControler.get().getAppContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
					 mDPM_ComponentName=  new ComponentName(StudentClassControler.get().getAppContext(),UscDeviceAdminReceiver.class);
					 
					 mDPM.removeActiveAdmin(mDPM_ComponentName);
				}
			}
			catch (Exception e) {
				log.error("",e);
			}
		}
	};
	private KioskStudentAdapter() {
	}
	/**
	 * Holder idiom: INSTANCE is built on the first get() call, and JVM class initialisation makes
	 * exactly one instance across threads.
	 */
	public static class Holder {
	    static final KioskStudentAdapter INSTANCE = new KioskStudentAdapter();
	}

	public static KioskStudentAdapter get() {
	    return Holder.INSTANCE;
	}
	
	/**
	 * onPolicyStopped is added before LauncherManager.init, so a stop reported during init still
	 * reaches it. Calling init again adds a new message observer each time, so every message would
	 * be handled once per call.
	 */
	public void init()
	{
		LauncherManager.get().onKioskLauncherStopped.addObserver(onPolicyStopped);
		LauncherManager.get().init( StudentClassControler.get().getAppContext(),"TYPE_REMOTE");
		KioskSettingsUIMananger.get().setInstalledAppsProvider(new LocalInstalledAppsProvider());
		KioskSettingsUIMananger.get().setPolicyStorageProviderBase(new LocalPolicyStorageProvider());
		KioskSettingsUIMananger.get().init( StudentClassControler.get().getAppContext());
		
		StudentClassControler.get().getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				try {
					// A non-UscMessage payload, or a parse error in handleMessageArrived, is
					// logged here and goes no further.
					handleMessageArrived((UscMessage)data);
				} catch (Exception e) {
					log.error("",e);
				}
				
			}
		});
	}
	
	/**
	 * Does the same work as the CommandKioskStop branch of handleMessageArrived.
	 */
	public void stopKiosk()
	{
		LauncherManager.get().stopKiosk();
		StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("auto_policy_active", false);
	}
	
	/**
	 * Only CommandKioskStop and CommandSendKioskPolicy are acted on; any other payload falls
	 * through and is ignored.
	 */
	protected void handleMessageArrived(UscMessage message) throws JsonParseException,
			JsonMappingException, IOException 
	{
		if(message.getData() instanceof CommandKioskStop)
		{
			LauncherManager.get().stopKiosk();
			StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("auto_policy_active", false);
			return;
		}
		if(message.getData() instanceof CommandSendKioskPolicy)
		{
			CommandSendKioskPolicy cmd=(CommandSendKioskPolicy)message.getData();
			String string=cmd.getPolicyStr();
			// Malformed JSON throws out of this method before savePolicData, so the kiosk is not
			// started and the flag is left as it was.
			Policy p=(Policy)JsonTools.get().StrToObj(string, Policy.class);
			KioskSettingsUIMananger.get().savePolicData(p);
			LauncherManager.get().startKiosk();
			if(cmd.isAutoPolicy())
			{
				StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("auto_policy_active", true);
			}
			else
			{
				try {
					// For a manual policy, an earlier auto flag survives only if a "local" policy
					// exists whose name equals the received one, ignoring case. For example, local
					// "Exam" with received "exam" keeps it true, while "Quiz" clears it.
					boolean autoPolicyActive=StudentClassControler.get().sharedPrefrencesAdapter.getBoolean("auto_policy_active", false);
					if(autoPolicyActive)
					{
					   Policy localPolicy= ConfigManager.get().getPolicy("local");
					    if(localPolicy==null)
					    {
					    	StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("auto_policy_active", false);
					    }
					    else
					    	if(!localPolicy.getPolicyName().equalsIgnoreCase(p.getPolicyName()))
					    	{
					    		StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("auto_policy_active", false);	
					    	}
					}
				} catch (Exception e) {
					log.error("",e);
				}
				
			}
			return;
		}
	}
	
	
}
