/*
 * Static access to two SharedPreferences files, "Default" for app values and "Config" for
 * settings, opened in private mode. getPref opens each file once under the class lock and caches
 * it by name; every getter and setter goes through it. Most setters read the stored value first
 * and skip the write when it already matches; the boolean setters always write. Writes use apply,
 * which updates memory at once and saves to disk later. initPref only works out the two XML file
 * paths and does not affect reads or writes.
 */
package com.qualavik.appframework.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PrefUtil {
	/**
	 * File names passed to getPref; they also form the paths built in initPref.
	 */
	public final static String CONFIG_PREF_NAME = "Config";
	public final static String DEF_PREF_NAME = "Default";

	/**
	 * These paths stay null until initPref runs.
	 */
	public static String configFilename;
	public static String prefFilename;

	/**
	 * Only getPref touches this cache, and only under the class lock.
	 */
	static HashMap<String, SharedPreferences> prefMap = new HashMap<String, SharedPreferences>();

	/**
	 * Config와 Default 설정 파일의 경로를 구한다.
	 * @param context
	 */
	public static void initPref(Context context) {
		String baseDir = context.getFilesDir().toString();
		// Drops the last path segment. For example, a files dir of "/x/app/files" gives "/x/app",
		// so configFilename becomes "/x/app/shared_prefs/Config.xml".
		baseDir = baseDir.substring(0, baseDir.lastIndexOf('/'));
		configFilename = baseDir + "/shared_prefs/" + CONFIG_PREF_NAME + ".xml";
		prefFilename = baseDir + "/shared_prefs/" + DEF_PREF_NAME + ".xml";
	}

	public static void clearAll(Context context) {
		// Clears only the Default file; the Config file keeps its values.
		SharedPreferences pref = PrefUtil.getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.apply();
	}

	/**
	 * Synchronized so two threads can't both miss the cache and store separate instances. After
	 * the first call for a name, the cached instance is returned and the Context passed in is not
	 * used.
	 */
	public synchronized static SharedPreferences getPref(Context context, String preName) {
		SharedPreferences pref = prefMap.get(preName);
		if (pref == null) {
			pref = context.getSharedPreferences(preName, Context.MODE_PRIVATE);
			prefMap.put(preName, pref);
		}
		return pref;
	}

	//#region Default Pref
	public static void setStrValue(SharedPreferences.Editor editor, String fieldName, String value) {
		// Only stages the value; the caller must apply or commit the editor itself.
		editor.putString(fieldName, value);
	}

	public static void setStrValue(Context context, String fieldName, String value) {
		// The dash string is the default when the key is missing, so a stored value is rewritten
		// only when it differs. A null value skips the check and is always written.
		if (value != null && value.equals(getStrValue(context, fieldName, "----------")))
			return;

		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(fieldName, value);
		editor.apply();
	}

	public static void setIntValue(Context context, String fieldName, int value) {
		// The -999999 default plays the same role; getInt throws ClassCastException if the key
		// holds another type.
		if (getIntValue(context, fieldName, -999999) == value)
			return;

		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(fieldName, value);
		editor.apply();
	}

	public static void setLongValue(Context context, String fieldName, long value) {
		// The int sentinel widens to a long for this comparison.
		if (getLongValue(context, fieldName, -999999) == value)
			return;

		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putLong(fieldName, value);
		editor.apply();
	}

	public static void setFloatValue(Context context, String fieldName, float value) {
		// Exact float equality; a tiny difference still causes a write.
		if (getFloatValue(context, fieldName, -999999) == value)
			return;

		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putFloat(fieldName, value);
		editor.apply();
	}

	public static void setBoolValue(Context context, String fieldName, boolean value) {
		// No comparison step, so this always writes.
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(fieldName, value);
		editor.apply();
	}

	public static String getStrValue(Context context, String fieldName, String defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getString(fieldName, defValue);
	}

	public static int getIntValue(Context context, String fieldName, int defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getInt(fieldName, defValue);
	}

	public static long getLongValue(Context context, String fieldName, long defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getLong(fieldName, defValue);
	}

	public static float getFloatValue(Context context, String fieldName, float defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getFloat(fieldName, defValue);
	}

	public static boolean getBoolValue(Context context, String fieldName, boolean defValue) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		return pref.getBoolean(fieldName, defValue);
	}

	/**
	 * Removes the key only from the Default file.
	 */
	public static void removeValue(Context context, String fieldName) {
		SharedPreferences pref = getPref(context, DEF_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(fieldName);
		editor.apply();
	}
	//#endregion

	//#region Config Pref
	public static String getConfigString(Context context, String fieldName, String defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getString(fieldName, defValue);
	}
	public static void setConfigString(Context context, String fieldName, String value) {
		// Same skip-if-equal check as setStrValue, but against the Config file with a shorter dash
		// default.
		if (value != null && value.equals(getConfigString(context, fieldName, "--------")))
			return;

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(fieldName, value);
		editor.apply();
	}

	public static boolean getConfigBool(Context context, String fieldName, boolean defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getBoolean(fieldName, defValue);
	}
	public static void setConfigBool(Context context, String fieldName, boolean value) {
		// Like setBoolValue, this always writes.
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();

		editor.putBoolean(fieldName, value);
		editor.apply();
	}

	public static long getConfigLong(Context context, String fieldName, long defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getLong(fieldName, defValue);
	}
	public static void setConfigLong(Context context, String fieldName, long value) {
		// Skips the write when the Config file already holds this long, using the -999999 default
		// when the key is missing.
		if (getConfigLong(context, fieldName, -999999) == value) return;

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();

		editor.putLong(fieldName, value);
		editor.apply();
	}

	public static float getConfigFloat(Context context, String fieldName, float defValue) {
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		return pref.getFloat(fieldName, defValue);
	}
	public static void setConfigFloat(Context context, String fieldName, float value) {
		// Exact float comparison against the stored Config value.
		if (getConfigFloat(context, fieldName, -999999) == value) return;

		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();

		editor.putFloat(fieldName, value);
		editor.apply();
	}

	public static void removeConfigValue(Context context, String fieldName) {
		// Removes the key only from the Config file.
		SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(fieldName);
		editor.apply();
	}
	//#endregion
}
