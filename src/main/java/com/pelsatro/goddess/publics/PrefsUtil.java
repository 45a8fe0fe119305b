package com.pelsatro.goddess.publics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Every method uses the context's default shared preferences, and commit() writes synchronously
 * before returning.
 */
public class PrefsUtil {

	public static void putString(String key, String value, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * An absent key and a stored null both come back as "", so callers cannot tell them apart.
	 */
	public static String getString(String key, Context context) {
		SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp2.getString(key, null) == null) {
			return "";
		} else {
			String sp = sp2.getString(key, null);
			return sp;
		}
	}

	/**
	 * The Integer is unboxed, so a null value throws NullPointerException.
	 */
	public static void put(String key, Integer value, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * An absent key returns 0. A key stored with another type throws ClassCastException.
	 */
	public static int getInt(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int i = sp.getInt(key, 0);
		return i;
	}

	/**
	 * The Boolean is unboxed, so a null value throws NullPointerException.
	 */
	public static void put(String key, Boolean boo, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, boo);
		editor.commit();
	}

	/**
	 * An absent key returns false.
	 */
	public static boolean getBoolean(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean boo = sp.getBoolean(key, false);
		return boo;
	}

	public static void remove(String key, Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}

}
