/*
 * Wraps the app's default SharedPreferences. Getters delegate directly, and each put commits its
 * own edit synchronously. No change is forwarded until initPrefs registers the listener. Without
 * setClassControlerAndroid, only OnSharedPreferenceChanged hears about changes. The static
 * setDefaultPrefs fills in keys that are missing and leaves existing ones alone.
 */
package org.bellalia.common.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.SharedPrefrencesAdapter;
import org.bellalia.common.util.ResourceUtil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The controller's settings over the app's default SharedPreferences. Each change is told to
 * OnSharedPreferenceChanged with its key; a change of the name the device goes by (its id) is also
 * told to the controller's onIdChanged.
 */
public class SharedPrefrencesAdapterImpl extends SharedPrefrencesAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * This preference's value is the device id.
	 */
	static final String ID_KEY = "editname_preference";

	private final SharedPreferences preferences;
	/**
	 * May be null; onSharedPreferenceChanged checks for that before forwarding an id change.
	 */
	private ClassControlerBase classControler;

	public SharedPrefrencesAdapterImpl(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public void setClassControlerAndroid(ClassControlerBase classControler) {
		this.classControler = classControler;
	}

	public void initPrefs() {
		// SharedPreferences keeps only weak references to its listeners, so this adapter must stay
		// reachable for changes to keep arriving.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}

	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key, ID_KEY included, goes to the general observers first.
		OnSharedPreferenceChanged.notifyObservers(key);
		if (ID_KEY.equals(key) && classControler != null) {
			// If the key was removed, getString falls back to the controller's current id, so the
			// id is never set to null here.
			String id = sharedPreferences.getString(key, classControler.getID());
			classControler.setID(id);
			classControler.onIdChanged.notifyObservers(id);
		}
	}

	/**
	 * Writes the device maker's defaults (raw/oempref_t for the teacher's app, raw/oempref_s for
	 * the student's) for each setting not set yet: numbers as int, true and false as boolean.
	 */
	public static void setDefaultPrefs(Context context, boolean teacher, SharedPreferences preferences) throws IOException {
		Properties defaults = new Properties();
		// The teacher flag picks the resource. Try-with-resources closes the stream even when load
		// throws.
		try (InputStream in = context.getResources()
				.openRawResource(teacher ? ResourceUtil.getResourceOEMPerf_t() : ResourceUtil.getResourceOEMPerf_s())) {
			defaults.load(in);
		}
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : defaults.stringPropertyNames()) {
			// A key already present keeps its value, so defaults never overwrite the user's
			// choices, and a repeated call adds nothing.
			if (preferences.contains(key)) {
				continue;
			}
			String value = defaults.getProperty(key).trim();
			// Up to nine digits always fit an int, so "15" and "-3" are stored as ints.
			// "1234567890" has ten digits and is stored as a string, as are "1.5" and "TRUE",
			// since only the lowercase words count as booleans.
			if (value.matches("-?\\d{1,9}")) {
				editor.putInt(key, Integer.parseInt(value));
			} else if (value.equals("true") || value.equals("false")) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else {
				editor.putString(key, value);
			}
		}
		// All defaults are written in one synchronous commit. If every key already exists, the
		// commit carries no changes.
		editor.commit();
	}

	@Override
	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	@Override
	public void putString(String key, String value) {
		// Each put commits on its own. The boolean result of commit is not checked.
		preferences.edit().putString(key, value).commit();
	}

	@Override
	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	@Override
	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	@Override
	public long getLong(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	@Override
	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).commit();
	}

	@Override
	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}
