/*
 * Options screen under the More tab. One handler resets the ignored locations, one logs out
 * through FacebookHelpers, and one goes back through the parent, which must be a MoreActivity.
 * Analytics follow the activity's start and stop.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Options under More: reset the ignored locations and log out of Facebook.
 */
public class OptionsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	public void onResetIgnoredClick(View v) {
		Restaurant.resetIgnoredLocations();
		// The toast confirms the reset, since nothing on this screen changes to show it.
		Toast.makeText(this, "Ignored locations have been reset.", Toast.LENGTH_SHORT).show();
	}

	public void onFacebookLogoutClick(View v) {
		FacebookHelpers.Logout(this);
	}

	public void onBackBtnClick(View v) {
		((MoreActivity) getParent()).goBack();
	}
}
