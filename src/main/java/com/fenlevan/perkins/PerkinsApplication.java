package com.fenlevan.perkins;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse with the keys from the string resources before any screen opens.
 */
public class PerkinsApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity starts, so every screen can use Parse.
		Parse.initialize(this, getString(R.string.app_key), getString(R.string.client_key));
	}
}
