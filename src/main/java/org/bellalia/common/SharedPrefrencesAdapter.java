/*
 * Abstract typed key-value store for preferences: each getter takes a default for a missing key,
 * and each putter stores a value. The change observable is only created and exposed here, because
 * this base class never notifies it itself.
 */
package org.bellalia.common;

import org.bellalia.commons.tools.UscObservable;

public abstract class SharedPrefrencesAdapter{
	/**
	 * Key names for the times of the last and minimum live-update checks.
	 */
	public static final String LAST_LIVE_UPDATE_CHECK = "last_live_update_check";
	public static final String MIN_LIVE_UPDATE_CHECK = "min_live_update_check";
	public  UscObservable OnSharedPreferenceChanged=new UscObservable();
	
	abstract public String getString(String key,String defValue);

	public abstract void putString(String key, String detaultValue);

	public abstract int getInt(String key,int defValue);

	public abstract void putInt(String key, int detaultValue);
	
	
	public abstract long getLong(String key,long defValue);

	public abstract void putLong(String key, long value);


	public abstract boolean getBoolean(String key, boolean detaultValue);

	public abstract void putBoolean(String key, boolean value);


	public UscObservable getOnSharedPreferenceChanged() {
		return OnSharedPreferenceChanged;
	}
	
	
}
