package com.fenlevan.perkins;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent string storage under a name, kept in the SharedPreferences of that name.
 */
public class LocalStorage {
	private SharedPreferences prefs;

	public LocalStorage(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String getItem(String key) {
		// null when the key was never set or has been removed.
		return prefs.getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public void setItem(String key, String value) {
		if (value == null) {
			// commit writes to disk on the calling thread before it returns.
			prefs.edit().remove(key).commit();
		} else {
			prefs.edit().putString(key, value).commit();
		}
	}
}
