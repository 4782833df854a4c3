/*
 * Shows one restaurant's details and pin on a map screen hosted inside a tab parent. On each
 * resume it reads the selected id from whichever tab activity hosts it, looks the restaurant up,
 * and fills in the title, address, hours, a red pin and the device-location overlay. The add
 * button toggles favorite status: it updates its label first and reverts it if the change is
 * refused or fails, and isAdded decides which action the next tap takes. The call, drive and share
 * buttons dial the stored phone, open directions through the parent, or open sharing; drive also
 * needs a network and a location fix.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlevan.perkins.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.parse.ParseException;

import java.util.HashMap;

public class LocationActivity extends MapActivity {
	public static final String TAG = "PerkinsActivity";
	
	private MapView mMapView;
	/**
	 * True when loc is among the favorites; set by setContent and after a successful change, it
	 * chooses whether onAddBtnClick removes or adds.
	 */
	private boolean isAdded;
	private CurrentLocationOverlay myLocOverlay;
	private Button mAddButton;
	/**
	 * The restaurant being shown, looked up again on every resume; it stays null until setContent
	 * runs, yet the button handlers dereference it.
	 */
	private Restaurant loc;

	public LocationActivity() {
	}

	public Restaurant getLocation() {
		return loc;
	}

	public GeoPoint getCurrentLocation() {
		// Returns null until the overlay has a fix, which is why onDriveBtnClick checks it before
		// starting directions.
		return myLocOverlay.getMyLocation();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		mMapView = (MapView) findViewById(R.id.location_mapview);
		mAddButton = (Button) findViewById(R.id.btn_add_to_myperkins);
		// The overlay is created once here but only started in onResume and stopped in onPause, so
		// location updates run only while the screen is visible.
		myLocOverlay = new CurrentLocationOverlay(this, mMapView);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			myLocOverlay.disableMyLocation();
		}
		catch(Exception e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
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
		try {
			myLocOverlay.enableMyLocation();
			// Content is rebuilt on every resume, so a selected id changed while this screen was
			// in the background is picked up.
			setContent();
		}
		catch(Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	private void setContent() {
		try {
			// Clearing first keeps repeated resumes from stacking duplicate pins and location
			// overlays; the Runnable adds both back.
			mMapView.getOverlays().clear();
			final HashMap<Integer, Restaurant> favorites = Restaurant.getFavoriteLocations();
	
			// Leaves loc null if the id is missing; the Runnable then throws NullPointerException,
			// and the screen keeps its old content.
			loc = Restaurant.getRestaurants().get(getLocationId());
			Log.d(TAG, "Got favorite location " + loc);
	
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
	
					if (favorites.containsKey(loc.PerkinsLocationId)) {
						mAddButton.setText("Remove from My Locations");
						isAdded = true;
					} else {
						mAddButton.setText("Add to My Locations");
						isAdded = false;
					}
	
					TextView locInfo = (TextView) findViewById(R.id.tv_loc_info);
					locInfo.setText(loc.Address + "\n" + loc.City + ", " + loc.State + " "
							+ loc.Zip + "\n" + loc.HoursString);
					
					TextView locTitle = (TextView) findViewById(R.id.location_title);
					locTitle.setText(loc.LocationName);
	
					// GeoPoint takes integer microdegrees, so degrees are scaled by a million and
					// truncated: a latitude of 44.9778 becomes 44977800.
					GeoPoint locPoint = new GeoPoint(
							(int) (loc.Latitude * 1E6), (int) (loc.Longitude * 1E6));
	
					PerkinsRedItemizedOverlay itemizedOverlay = new PerkinsRedItemizedOverlay(
							getResources().getDrawable(R.drawable.pin_red));
					OverlayItem perkinsPoint = new OverlayItem(locPoint, null, null);
					itemizedOverlay.addOverlay(perkinsPoint);
	
					mMapView.getOverlays().add(itemizedOverlay);
					mMapView.getOverlays().add(myLocOverlay);
					Log.d(TAG, "Added overlay for my location " + myLocOverlay.getMyLocation());
					mMapView.getController().animateTo(locPoint);
					mMapView.getController().setZoom(16);
				}
			});
		}
		catch(Exception e) {
			Log.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The id comes from static fields on the tab activities: the favorites tab's selection when
	 * hosted by MyPerkinsTabActivity, otherwise the location tab's, including when there is no
	 * parent.
	 */
	private int getLocationId() {
		Activity parent = getParent();
		if (parent instanceof MyPerkinsTabActivity)
			return MyPerkinsTabActivity.selectedLocId;
		else
			return LocationTabActivity.selectedLocId;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onBackBtnClick(View v) {
		((PerkinsTabActivity) getParent()).goBack();
	}

	/**
	 * The label flips before the outcome is known and is set back on failure; isAdded changes only
	 * when the change succeeds.
	 */
	public void onAddBtnClick(View v) {
		try {
			if (isAdded) {
				mAddButton.setText("Add to My Locations");

				// Removal reports its result synchronously, so a failure restores the label
				// immediately.
				if (loc.unfavoriteLocation(this)) {
					EasyTracker.getInstance(this).send(
							MapBuilder.createEvent(
									"PerkinsFave", "RemovedFave", loc.LocationName, null)
									.build());
	
					isAdded = false;
				} else {
					mAddButton.setText("Remove from My Locations");
				}
			} else {
				mAddButton.setText("Remove from My Locations");
	
				// Adding reports in two stages: a false return means it was refused before any
				// work, otherwise the callback later gives success or failure.
				if (!loc.favoriteLocation(this, new Restaurant.Callback() {
					@Override
					public void done(boolean success, Throwable error) {
						if (success) {
							EasyTracker.getInstance(LocationActivity.this).send(
									MapBuilder.createEvent(
											"PerkinsFave", "AddedFave", loc.LocationName, null).build());
							isAdded = true;
							try {
								// A new favorite refreshes the inbox count; a ParseException there
								// is only printed and does not undo isAdded.
								PerkinsInboxActivity.setMessageCount();
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							mAddButton.setText("Add to My Locations");
						}
					}
				})) {
					// Refused at once (no network): the callback never runs.
					mAddButton.setText("Add to My Locations");
				}
			}
		}
		catch(Exception e) {
			Log.d(TAG, e.getLocalizedMessage());
		}
	}

	public void onCallBtnClick(View v) {
		try {
			EasyTracker.getInstance(this).send(
					MapBuilder.createEvent("PerkinsLocation", "LocationCalled", loc.LocationName, null)
							.build());
	
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL with a tel: URI opens the dialer with the number filled in rather than
			// placing the call. Only ActivityNotFoundException is caught, which is what
			// startActivity throws when no app can dial.
			intent.setData(Uri.parse("tel:" + loc.Phone));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Log.e("LocationActivity", "Call failed", ex);
		}
	}

	public void onDriveBtnClick(View v) {
		// The whole handler does nothing while no PerkinsActivity instance exists.
		if (PerkinsActivity.getInstance() != null){
			try {
				// The checks run in order: network first, then a location fix, and only then the
				// directions sub-activity is opened under the tag "directions".
				if (!Utils.isNetworkConnected(this)) {
					PerkinsActivity.showInternetErrorAlert(getParent(),
							"You must be connected to the Internet to get driving directions to Perkins.");
				} else if (myLocOverlay.getMyLocation() == null) {
					PerkinsActivity.showAlert(getParent(), "Couldn't get your current location, or your device has not yet fixed your location. Make sure your GPS is turned on and try again.", null);
				} else {
					EasyTracker.getInstance(this).send(
							MapBuilder.createEvent("PerkinsLocation", "GotDrivingDirections", loc.LocationName, null).build());
		
					((PerkinsTabActivity) getParent()).startSubActivity("directions",
							DirectionsActivity.class);
				}
			}
			catch(Exception e) {
				Log.d(TAG, e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Share opens as a sub-activity of the tab parent under the tag "share", so the parent must be
	 * a PerkinsTabActivity.
	 */
	public void onShareBtnClick(View v){
		((PerkinsTabActivity) getParent()).startSubActivity("share",
				ShareActivity.class);
	}

}
