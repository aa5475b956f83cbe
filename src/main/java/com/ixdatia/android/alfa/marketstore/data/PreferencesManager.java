package com.ixdatia.android.alfa.marketstore.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the application's settings in SharedPreferences, one entry per PreferenceType under its
 * name. RUNNINGAPP is a Boolean, UNREADRECOMMENDATIONSNOTIFICATIONTIME a Long (ms), the others
 * are Strings.
 */
public class PreferencesManager {
	
	/**
	 * Keys are the constant names, so renaming a constant loses its stored value.
	 */
	public enum PreferenceType {
		COOKIE,
		IMSI,
		ODPSERIAL,
		OWNNUMBER,
		PASSWORD,
		USERNAME,
		RUNNINGAPP,
		TWITTERTOKEN,
		TWITTERTOKENSECRET,
		UNREADRECOMMENDATIONSNOTIFICATIONTIME;
	}
	
	/**
	 * SharedPreferences file name; changing it loses every stored setting.
	 */
	private final String prefsName = "alfaodp";
	
	private SharedPreferences getPrefs(){
		return Environment.getAppContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
	
	/**
	 * A null value removes the entry.
	 */
	public void setPreference(PreferenceType pType, Object pVal){
		SharedPreferences.Editor editor = getPrefs().edit();
		if(pVal == null){
			editor.remove(pType.name());
		}
		else if(pVal instanceof Boolean){
			editor.putBoolean(pType.name(), (Boolean)pVal);
		}
		else if(pVal instanceof Long){
			editor.putLong(pType.name(), (Long)pVal);
		}
		else{
			// Any other type is stored as its string, e.g. Integer 5 as "5", and read back as a
			// String.
			editor.putString(pType.name(), pVal.toString());
		}
		// commit writes synchronously on the calling thread, so the value is saved when this
		// returns.
		editor.commit();
	}
	
	/**
	 * An entry never set reads as null, RUNNINGAPP as false and the notification time as 0.
	 */
	public Object getPreference(PreferenceType pType){
		SharedPreferences prefs = getPrefs();
		Object ret = null;
		// The read type must match the written one; SharedPreferences throws ClassCastException
		// otherwise.
		if(pType == PreferenceType.RUNNINGAPP){
			ret = prefs.getBoolean(pType.name(), false);
		}
		else if(pType == PreferenceType.UNREADRECOMMENDATIONSNOTIFICATIONTIME){
			ret = prefs.getLong(pType.name(), 0L);
		}
		else{
			ret = prefs.getString(pType.name(), null);
		}
		return ret;
	}
}
