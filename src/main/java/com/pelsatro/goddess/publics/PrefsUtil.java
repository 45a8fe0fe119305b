/*
 * Static helpers that read, write and remove single values in the app's default SharedPreferences.
 * Each call looks up the preferences again from the given context, and each write is saved at once
 * with commit.
 */
package com.pelsatro.goddess.publics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsUtil {

	public static void putString(String key, String value, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning; its success flag is ignored.
		editor.commit();
	}

	/**
	 * Returns "" both for a missing key and for a stored null, so callers cannot tell the two
	 * apart.
	 */
	public static String getString(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp.getString(key, null) == null) {
			return "";
		} else {
			return sp.getString(key, null);
		}
	}

	public static void put(String key, Integer value, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as 0, the same as a stored 0.
	 */
	public static int getInt(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, 0);
	}

	public static void put(String key, Boolean value, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBoolean(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, false);
	}

	public static void remove(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}

}
