package com.fenlevan.perkins;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;

import com.google.android.maps.GeoPoint;

import java.util.Stack;

public abstract class PerkinsTabActivity extends ActivityGroup {

	/**
	 * Ids of the started sub-activities; the top one is showing.
	 */
	Stack<String> history = new Stack<String>();
	
	// Returns true if able to go back
	public boolean goBack() {
		boolean canGoBack = false;
		// The root entry is never popped, so back from the first screen falls through to the
		// default.
		if (history.size() > 1) {
			history.pop();
			String id = history.peek();
			// Restarts the earlier sub-activity with its own original intent.
			Intent i = getLocalActivityManager().getActivity(id).getIntent();
			setContentView(getLocalActivityManager().startActivity(id, i).getDecorView());
			canGoBack = true;
		}
		return canGoBack;
	}
	
	public void startSubActivity(String id, Class<?> actClass)
	{
		startSubActivity(id, actClass, null);
	}
	
	public void startSubActivity(String id, Intent i)
	{
		startSubActivity(id, null, i);
	}
	
	public Restaurant getLocation() {
		Restaurant location = null;
		Activity locAct = getLocalActivityManager().getActivity("location");
		if (locAct != null) {
			location = ((LocationActivity)locAct).getLocation();
		}
		return location;
	}
	
	public GeoPoint getCurrentLocation() {
		GeoPoint location = null;
		Activity locAct = getLocalActivityManager().getActivity("location");
		if (locAct != null) {
			location = ((LocationActivity)locAct).getCurrentLocation();
		}
		return location;
	}
	
	private void startSubActivity(String id, Class<?> actClass, Intent i)
	{
		if (i == null) {
			i = new Intent(this, actClass);
		}
		// An id that is already on the stack is pushed again, so going back can return to the same
		// screen.
		history.push(id);
		View view = getLocalActivityManager().startActivity(id, i).getDecorView();
		this.setContentView(view);
	}

	@Override
	public void onBackPressed() {
		// Let the history stack navigate back first
		if (!goBack()) {
			super.onBackPressed();
		}
	}
	
	
}
