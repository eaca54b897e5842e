/*
 * Singleton over the private SharedPreferences file authenticate.preferences, with typed string,
 * boolean and int accessors. Only the first context passed to getInstance is used.
 */
package cn.com.dalrevex.fido.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public final class PreferenceStore {

	private SharedPreferences preferences;

	private static PreferenceStore instance;
 
	private PreferenceStore(Context context) {
		preferences = context.getSharedPreferences(
				"authenticate.preferences", Context.MODE_PRIVATE);
	}

	public static PreferenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceStore(context);
		}
		return instance;
	}


	public final void putString(String name, String value) {
		Editor editor = preferences.edit();
		editor.putString(name, value);
		// apply updates memory at once and writes to disk in the background, so a following get
		// already sees the value.
		editor.apply();
	}

	/**
	 * A missing key gives null here; the boolean and int getters give false and 0, which cannot be
	 * told apart from stored values.
	 */
	public final String getString(String name) {
		return preferences.getString(name, null);
	}

 
	public final void putBoolean(String name, boolean value) {
		Editor editor = preferences.edit();
		editor.putBoolean(name, value);
		editor.apply();
	}

	public final boolean getBoolean(String name) {
		return preferences.getBoolean(name, false);
	}

 
	public final void putInt(String name, int value) {
		Editor editor = preferences.edit();
		editor.putInt(name, value);
		editor.apply();
	}

	public final int getInt(String name) {
		return preferences.getInt(name, 0);
	}

}
