/*
 * Lists the favourite restaurants inside the My Locations tab. The list is rebuilt on every resume
 * and whenever a local broadcast with the my-perkins-changed action arrives. The receiver is
 * registered in onCreate and removed in onDestroy, so it lives exactly as long as the activity.
 * Tapping a row stores that restaurant's id in MyPerkinsTabActivity.selectedLocId and asks the
 * parent tab to start the location screen.
 */
package com.fenlevan.perkins;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * My Locations: the favourite restaurants, refreshed whenever they change.
 */
public class MyPerkinsActivity extends ListActivity {
	private List<Restaurant> favorites = new ArrayList<Restaurant>();

	private BroadcastReceiver mFavoritesChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list);
		// The shared location_list layout carries a back button, which this screen hides.
		findViewById(R.id.backBtn).setVisibility(View.GONE);
		((TextView) findViewById(android.R.id.empty)).setText(
				"No locations yet. Find a location on the Locations tab and tap \"Add to My Locations\".");
		LocalBroadcastManager.getInstance(this).registerReceiver(mFavoritesChangedReceiver,
				new IntentFilter("com.fenlevan.perkins.my-perkins-changed"));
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

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFavoritesChangedReceiver);
	}

	private void refresh() {
		// The favourites are copied into a new list because restaurantAdapter sorts its argument
		// in place. The sorted copy is then the list that onListItemClick indexes by position, so
		// row and restaurant stay matched.
		favorites = new ArrayList<Restaurant>(Restaurant.getFavoriteLocations().values());
		setListAdapter(SearchResultActivity.restaurantAdapter(this, favorites));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		MyPerkinsTabActivity.selectedLocId = favorites.get(position).PerkinsLocationId;
		((MyPerkinsTabActivity) getParent()).startSubActivity("location", LocationActivity.class);
	}
}
