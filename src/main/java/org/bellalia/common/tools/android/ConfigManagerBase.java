/*
 * Base class for app settings kept in SharedPreferences. It offers typed getters and setters, plus
 * a broadcast receiver that lets preferences be set or dumped from outside the app. init stores
 * the fallback Context used whenever a method is passed null, then registers the receiver for the
 * given action. The receiver sends intents with a "command" extra to handleCommand and all others
 * to a typed preference write. Most accessors log and swallow failures, and reads then return the
 * caller's default.
 */
package org.bellalia.common.tools.android;

import org.bellalia.commons.tools.JsonTools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigManagerBase {

	static Logger log = LoggerFactory.getLogger(ConfigManagerBase.class);
	private Context context;
	/**
	 * The value getLogLevel returns when "log_level" has never been set.
	 */
	public static final int DEFAULT_LOG_LEVEL =4;

	public static final String PASSWORD = "password";
	public static final String SHOW_WIZARD = "show_wizard";
	public static final String DEBUG_MODE = "debug_mode";
	
	/**
	 * this.context is assigned before the receiver is registered, so the fallback Context exists
	 * even if registration fails and is only logged.
	 */
	public void init(Context context, String adb_intent) {
		this.context = context;
		try {
			registerCommands(context, adb_intent);
		} catch (Exception e) {
			log.error("", e);
		}
	}
	/**
	 * An empty or null fileName selects the default preferences; any other name opens that file
	 * with MODE_MULTI_PROCESS. The object is stored as a JSON string and written synchronously
	 * with commit. JSON errors reach the caller.
	 */
	public void saveObj(Context context, String fileName, String Key, Object obj) throws Exception {
		if (context == null)
			context = this.context;
		SharedPreferences settings;
		if (StringUtils.isEmpty(fileName)){
			settings = PreferenceManager.getDefaultSharedPreferences(context);
		}
		else{
			settings = context.getSharedPreferences(
					fileName, Context.MODE_MULTI_PROCESS);
		}
		
			String val =JsonTools.get(). ObjToString(obj);
			settings.edit().putString(Key, val).commit();		
	}

	public Object getObj(Context context,  String fileName,String Key, Class<?> obj)
			throws Exception {
		if (context == null)
			context = this.context;
		SharedPreferences settings;
		if (StringUtils.isEmpty(fileName)){
			settings =PreferenceManager.getDefaultSharedPreferences(context);
		}
		else{
			settings =context.getSharedPreferences(
					fileName, Context.MODE_MULTI_PROCESS);
		}
		
		// A missing key or an empty stored string returns null without calling StrToObj.
		String r = settings.getString(Key, "");
		if (StringUtils.isEmpty(r))
			return null;
		return JsonTools.get(). StrToObj(r,obj);		 
	}

	/**
	 * Writes to the default preferences with commit, which is synchronous, then logs the change.
	 * Any exception is logged and the value is not saved. putBoolean, putString, putLong and
	 * putStringSet follow the same pattern.
	 */
	public void putInt (Context context, String key, int val){
		if (context == null)
			context = this.context;
		try{
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putInt(key, val).commit();
			log.debug(MessageFormat.format("changed {0} to {1}", key, val));
		}
		catch (Exception e) {
			log.error("", e);
		}
	}
	
	public void putBoolean (Context context, String key, boolean val){
		if (context == null)
			context = this.context;
		try{
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putBoolean(key, val).commit();
			log.debug(MessageFormat.format("changed {0} to {1}", key, val));
		}
		catch (Exception e) {
			log.error("", e);
		}
	}
	
	public void putString (Context context, String key, String val){
		if (context == null)
			context = this.context;
		try{
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putString(key, val).commit();
			log.debug(MessageFormat.format("changed {0} to {1}", key, val));
		}
		catch (Exception e) {
			log.error("", e);
		}
	}
	
	/**
	 * The value is boxed, so a null unboxes inside the try and the resulting exception is only
	 * logged.
	 */
	public void putLong (Context context, String key, Long val){
		if (context == null)
			context = this.context;
		try{
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putLong(key, val).commit();
			log.debug(MessageFormat.format("changed {0} to {1}", key, val));
		}
		catch (Exception e) {
			log.error("", e);
		}
	}
	
	public void putStringSet (Context context, String key, Set<String> val){
		if (context == null)
			context = this.context;
		try{
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putStringSet(key, val).commit();
			log.debug(MessageFormat.format("changed {0} to {1}", key, val));
		}
		catch (Exception e) {
			log.error("", e);
		}
	}
	
	/**
	 * The default is returned both when the key is absent and when the read throws. The same holds
	 * for getString, getBoolean, getInt and getLong. SharedPreferences throws ClassCastException
	 * when the stored type differs: a key saved with putString("k", "5") makes getInt("k", 0) log
	 * that error and return 0.
	 */
	public Set<String> getStringSet(Context context, String Key, Set<String> defValue) {
		if (context == null)
			context = this.context;
		try {
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			return settings.getStringSet(Key, defValue);
		}
		catch (Exception e) {
			log.error("Failed to get " + Key + " from SharedPreferences."+
					"\tReturning the default value: " + defValue, e);
		}
		return defValue;
	}
	
	public String getString(Context context, String Key, String defValue) {
		if (context == null)
			context = this.context;
		try {
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			return settings.getString(Key, defValue);
		}
		catch (Exception e) {
			log.error("Failed to get " + Key + " from SharedPreferences."+
					"\tReturning the default value: " + defValue, e);
		}
		return defValue;
	}
	
	public boolean getBoolean(Context context, String Key, boolean defValue) {
		if (context == null)
			context = this.context;
		try {
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			return settings.getBoolean(Key, defValue);
		}
		catch (Exception e) {
			log.error("Failed to get " + Key + " from SharedPreferences."+
					"\tReturning the default value: " + defValue, e);
		}
		return defValue;
	}
	
	public int getInt(Context context, String Key, int defValue) {
		if (context == null)
			context = this.context;
		try {
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			return settings.getInt(Key, defValue);
		}
		catch (Exception e) {
			log.error("Failed to get " + Key + " from SharedPreferences."+
					"\tReturning the default value: " + defValue, e);
		}
		return defValue;
	}

	public long getLong(Context context, String Key, Long defValue) {
		if (context == null)
			context = this.context;
		try {
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			return settings.getLong(Key, defValue);
		}
		catch (Exception e) {
			log.error("Failed to get " + Key + " from SharedPreferences."+
					"\tReturning the default value: " + defValue, e);
		}
		return defValue;
	}
	
	public int getLogLevel(Context context) {
		return getInt(context, "log_level", DEFAULT_LOG_LEVEL);
	}

	/**
	 * Uses the same 40-character padded format as CommonLogHelper.getPrefs, but writes each line
	 * to the debug log.
	 */
	public void printPrefs(Context context) {
		Map<String, ?> allentries = PreferenceManager.
				getDefaultSharedPreferences(context).getAll();
		for (Map.Entry<String, ?> entry : allentries.entrySet()) {
			Object val = entry.getValue();
			if (val != null)
				val = val.toString();
			log.debug(String.format(Locale.US, "%1$-40s=  %2$-40s", 
					entry.getKey(), val ));
		}
	}
	
	public void registerCommands(Context context, String adb_intent) {

		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleIntent(context, intent);
			}
		}, new IntentFilter(adb_intent), "android.permission.DUMP", null); // adb's shell and the system hold it, other apps don't

	}
	/**
	 * Preference types are matched ignoring case against string, boolean, long and int; any other
	 * type writes nothing. For example, pref_type "INT", pref_key "log_level" and pref_value "3"
	 * store the int 3. Boolean.parseBoolean turns anything other than "true" into false. A bad
	 * number, or an intent with no extras, throws and is logged. Writes use apply, which is
	 * asynchronous, unlike the commit used by the put methods.
	 */
	private void handleIntent(Context context, Intent intent) {
		try {
			Bundle bundle = intent.getExtras();
			if (bundle.containsKey("command")) {
				handleCommand(bundle, context);
				return;
			}
			SharedPreferences settings =
					PreferenceManager.getDefaultSharedPreferences(context);
			String pref_type = bundle.getString("pref_type");
			String pref_value = bundle.getString("pref_value");
			String pref_key = bundle.getString("pref_key");
			log.debug(MessageFormat.format("setting pref: {0}, of type: {1}, value: {2}",
					pref_key, pref_type, pref_value));
			
			if (pref_type.equalsIgnoreCase("string"))
				settings.edit().putString(pref_key, pref_value).apply();
			else if (pref_type.equalsIgnoreCase("boolean"))
				settings.edit().putBoolean(pref_key,
						Boolean.parseBoolean(pref_value)).apply();
			else if (pref_type.equalsIgnoreCase("long"))
				settings.edit().putLong(pref_key,
						Long.parseLong(pref_value)).apply();
			else if (pref_type.equalsIgnoreCase("int"))
				settings.edit().putInt(pref_key,
						Integer.parseInt(pref_value)).apply();

		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Only "dump_all", in any letter case, does anything: it prints the default preferences. Other
	 * commands are ignored.
	 */
	public void handleCommand(Bundle bundle, Context context) {
		try {
			String command = bundle.getString("command");
			if (command.equalsIgnoreCase("dump_all"))
				printPrefs(context);
		} catch (Exception e) {
			log.error("", e);
		}

	}
}
