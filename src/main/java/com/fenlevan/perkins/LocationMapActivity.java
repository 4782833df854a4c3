/*
 * Shows every restaurant as a green pin on a tappable map that follows the device's location, and
 * lets the user search by place name. onCreate registers this activity with PerkinsActivity and
 * adds the location overlay. Each onResume starts a LoadTask unless locationsLoaded is set,
 * enables location, caps the zoom and centers on a selected restaurant if there is one. LoadTask
 * builds the pin overlay on a worker thread, attaches it on the UI thread and records success in
 * that flag through the registered instance, so pins are built once per loaded list. Search
 * geocodes the text when online and recenters, or with no network hands the term to a results
 * screen.
 */
package com.fenlevan.perkins;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.fenlevan.perkins.utils.LocationUtils;
import com.fenlevan.perkins.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.Overlay;
import com.readystatesoftware.maps.OnSingleTapListener;
import com.readystatesoftware.maps.TapControlledMapView;

import java.util.Collection;
import java.util.List;

public class LocationMapActivity extends MapActivity {

	/**
	 * Every camera move uses DEFAULT_ZOOM, while MAX_ZOOM only caps the zoom level when the screen
	 * resumes.
	 */
	public static final int DEFAULT_ZOOM = 11;
	public static final int MAX_ZOOM = 16;
	private TapControlledMapView mMapView;
	private CurrentLocationOverlay myLocOverlay;
	private EditText mSearchBox;
	private PerkinsItemizedOverlay itemizedOverlay;
	/**
	 * Set true only after pins were built from a non-empty list; while it is false, each resume
	 * starts another load.
	 */
	private boolean locationsLoaded;
	/**
	 * Dialog for the online search, separate from LoadTask's own pd; the geocoding callback nulls
	 * it after dismissing.
	 */
	private ProgressDialog pd;
	private InputMethodManager imm;

	@Override
	public void onResume() {
		super.onResume();
		Log.d("LocationActivity", "onResume called");
		loadLocationsInBackground();
		myLocOverlay.enableMyLocation();
		
		// Clamps any deeper zoom back down, for example 18 becomes 16 on resume.
		if (mMapView.getZoomLevel() > MAX_ZOOM)
			mMapView.getController().setZoom(MAX_ZOOM);
		
		// An id of 0 means no selection, and onCreate resets it to 0, so only a selection made
		// after the map was created recenters the camera.
		if (LocationTabActivity.selectedLocId > 0){
			Restaurant rest = Restaurant.getRestaurants().get(LocationTabActivity.selectedLocId);
			if (rest != null){
				// An id missing from the restaurant map leaves the camera where it is.
				GeoPoint point = getCoords(rest);
				moveCamera(point);
			}
			
		}
	}
	
	private GeoPoint getCoords(Restaurant r){
		return new GeoPoint(
				(int) (r.Latitude * 1E6),
				(int) (r.Longitude * 1E6)
				);
	}
	
	private void moveCamera(GeoPoint point){
		mMapView.getController().animateTo(point);
		// The zoom is reset to DEFAULT_ZOOM on every move, even if the user had zoomed farther in.
		mMapView.getController().setZoom(DEFAULT_ZOOM);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("LocationActivity", "onPause called");
		myLocOverlay.disableMyLocation();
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			LocationTabActivity.selectedLocId = 0;
			imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			setContentView(R.layout.activity_location_map);
			
			setLocationsLoaded(false);
	
			// Registering lets LoadTask reach this activity through PerkinsActivity to set the
			// loaded flag; with no instance, the task never sets it.
			if (PerkinsActivity.getInstance() != null)
				PerkinsActivity.getInstance().setLocationMapActivity(this);
	
			mMapView = (TapControlledMapView) findViewById(R.id.mapview);
			mMapView.setBuiltInZoomControls(true);
			myLocOverlay = new CurrentLocationOverlay(this, mMapView);
	
			mMapView.getOverlays().add(myLocOverlay);
			// Centers on the user once, at the first fix; later location updates don't move the
			// camera.
			myLocOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					goToCurrentLocation();
				}
			});
	
			mSearchBox = (EditText) findViewById(R.id.search_location_text);
		}
		catch(Exception e) {
			Log.d("PerkinsActivity", e.getLocalizedMessage());
		}
	}

	
	private void goToCurrentLocation() {
		GeoPoint myLocation = myLocOverlay.getMyLocation();
		// Before the first fix getMyLocation returns null, so the user is told to retry instead.
		if (myLocation == null) {
			Toast.makeText(this, "Waiting for location, try again when location found",
					Toast.LENGTH_SHORT).show();
		} else {
			moveCamera(myLocation);
		}
	}
	
	public void loadLocationsInBackground() {
		try {
			if (isLocationsLoaded() == false) {
				// AsyncTask must be executed from the UI thread, so the start is posted to the
				// main looper, which also lets this method be called from any thread.
				Handler handler = new Handler(Looper.getMainLooper());
	
				handler.post(new Runnable() {
					public void run() {
						new LoadTask().execute();
					}
				});
			}
		}
		catch(Exception e) {
			Log.d("PerkinsActivity", e.getLocalizedMessage());
		}
	}
	
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog pd;
		/**
		 * Set by the dialog's Cancel button and checked before each restaurant is added;
		 * cancelling leaves locationsLoaded false, so the next resume loads again.
		 */
		private boolean cancel = false;
		
		public LoadTask() {
			Log.d("LocationActivity", "LoadTask");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network or no PerkinsActivity, the dialog only shows a notice with no Cancel
			// button; onPostExecute dismisses it after the worker's three-second wait.
			if (PerkinsActivity.getInstance() == null || !(Utils.isNetworkConnected(LocationMapActivity.this))) {
				pd = ProgressDialog.show(getParent(), 
						"Network access seems to be off, mapping unavailable please use the search functionality above",
						"Network error");
			} else {
				pd = new ProgressDialog(getParent());
				pd.setTitle("Syncing Locations, please wait...");
				pd.setMessage("One moment please.");
				pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						cancel = true;
					}
				});
				pd.show();				
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Prepares a looper on the worker thread, presumably for calls that need one; a
				// reused pool thread keeps the one it has.
				if (Looper.myLooper() == null) Looper.prepare();
				// Without PerkinsActivity the task only sleeps, so the notice stays up for three
				// seconds and nothing is loaded.
				if (PerkinsActivity.getInstance() == null) {
					//Wait 3 seconds.
					Thread.sleep(3000);
				}
				else {
					
					// With no network the worker waits, then still builds pins from whatever
					// restaurant list is already held.
					if (!(Utils.isNetworkConnected(LocationMapActivity.this))) {
						//Wait 3 seconds.
						Thread.sleep(3000);
					}
					
					List<Overlay> mapOverlays = mMapView.getOverlays();
					Collection<Restaurant> locations = Restaurant.getRestaurants().values();
					Log.d("LocationActivity", "Locations count: " + locations.size());
					
					// An empty list adds nothing and leaves the flag false, so a later resume
					// tries again.
					if (locations.size() > 0) {
						Drawable myMarker = getResources().getDrawable(R.drawable.pin_green);
						itemizedOverlay = new PerkinsItemizedOverlay(myMarker, mMapView);
						itemizedOverlay.setShowClose(false);
						itemizedOverlay.setShowDisclosure(true);
						itemizedOverlay.setSnapToCenter(false);
	
						for (Restaurant loc : locations) {
							
							if (cancel)
								return null;
							
							GeoPoint point = new GeoPoint(
									(int) (loc.Latitude * 1E6),
									(int) (loc.Longitude * 1E6));
						
							// Each item carries the name and address for its balloon, plus the
							// location id for looking the restaurant up from a tapped pin.
							PerkinsOverlayItem overlayitem = new PerkinsOverlayItem(point, 
									loc.LocationName, loc.Address, loc.PerkinsLocationId);
							

							itemizedOverlay.addOverlay(overlayitem);
						}
						// The map reads its overlays and its tap listener on the UI thread, so the
						// built pins are put in place there.
						runOnUiThread(new Runnable() {
							public void run() {
								mMapView.setOnSingleTapListener(
										new OnSingleTapListener() {
											@Override
											public boolean onSingleTap(MotionEvent e) {
												// A tap anywhere on the map closes any open balloons
												// and reports the tap as handled.
												itemizedOverlay.hideAllBalloons();
												return true;
											}
										}
								);
								mapOverlays.add(itemizedOverlay);
							}
						});
						
						// The flag is set on the instance registered with PerkinsActivity, which
						// is this activity once onCreate has registered it.
						LocationMapActivity locMapAct = PerkinsActivity.getInstance().getLocationMapActivity();
						if (locations.size() > 0) {
							locMapAct.setLocationsLoaded(true);
						} else {
							locMapAct.setLocationsLoaded(false);
						}
					}
				}
			}
			catch(Exception e) {
				// After a failure the flag is set only if the pins reached the map, so a failed
				// load is tried again on the next resume.
				if(PerkinsActivity.getInstance() != null) {
					LocationMapActivity locMapAct = PerkinsActivity.getInstance().getLocationMapActivity();
					Collection<Restaurant> locations = Restaurant.getRestaurants().values();
					if (locations.size() > 0 && mMapView.getOverlays().contains(itemizedOverlay)) {
						locMapAct.setLocationsLoaded(true);
					} else {
						locMapAct.setLocationsLoaded(false);
					}
				}
				Log.d("PerkinsActivity", e.getLocalizedMessage());
			}
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				// onPostExecute runs on the UI thread; it invalidates the map so the new pins
				// draw, then dismisses whichever dialog onPreExecute showed.
				mMapView.refreshDrawableState();
				tryForceRefresh();
				pd.dismiss();
			}
			catch(Exception e) {
				Log.d("PerkinsActivity", e.getLocalizedMessage());
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	public void onSearchClick(View v) {
		try {
			RemoteLogger logger = RemoteLogger.getInstance();
			logger.log("called onSearchClick");
			CharSequence searchText = mSearchBox.getText();
			// Null or empty text only logs and does nothing else.
			if (searchText != null && searchText.length() != 0) {
				// The keyboard is hidden before either kind of search so the map or results are
				// visible.
				imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
				if (Utils.isNetworkConnected(LocationMapActivity.this)) {
					logger.log("Network connected, geocoding location "+searchText);
					onlineSearch(searchText);
				} else {
					logger.log("No network, querying location list");
					offlineSearch(searchText);
				}
			} else {
				logger.log("No search term entered");
			}
		} catch(Exception ex) {
			Log.e("PerkinsMap", "Error in search", ex);
			RemoteLogger.getInstance().log("Error in search: "+ex);
		}
	}
	
	private void offlineSearch(CharSequence searchText) {
		// The term is handed over through a static field that SearchResultActivity reads; this
		// cast requires the parent to be LocationTabActivity.
		LocationTabActivity.searchTerm = searchText.toString();
		((LocationTabActivity) getParent()).startSubActivity("searchResults", SearchResultActivity.class);				
	}
	
	private void onlineSearch(final CharSequence chars) {
		pd = new ProgressDialog(PerkinsActivity.getInstance());
		pd.setMessage("Searching...");
		// The dialog can be cancelled by the user; the callback's null check covers the case where
		// a later search has already replaced or cleared pd.
		pd.setCancelable(true);
		
        pd.show();
        
		final RemoteLogger logger = RemoteLogger.getInstance();
        LocationUtils.getLocationFromName(chars.toString(), new LocationUtils.LocationCallback() {
			
			@Override
			public void complete(Exception ex, double[] coords) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				
				// The callback has three outcomes: an error, no match (null coords), or coords
				// holding latitude then longitude.
				if (ex != null) {
					Toast.makeText(PerkinsActivity.getInstance(), "Search Error", Toast.LENGTH_SHORT).show();
					logger.log("Geocoding error: "+ex);
					Log.e("PerkinsMap", "Error geocoding", ex);
				} else if (coords==null) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(PerkinsActivity.getInstance());
			        dialog.setMessage("No search results for \""+chars+"\"");
			        dialog.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialogInterface, int which) {  
			            }
			        });
			        dialog.show();
				} else {
					// Converts coords[0] (latitude) and coords[1] (longitude) to microdegrees and
					// centers there at DEFAULT_ZOOM.
					GeoPoint point = new GeoPoint((int)(coords[0]*1E6), (int)(coords[1]*1E6));
					moveCamera(point);
				}
			}
		});

	}
	


	public void onLocationClick(View v) {
		goToCurrentLocation();
	}

	public boolean isLocationsLoaded() {
		return locationsLoaded;
	}

	public void setLocationsLoaded(boolean locationsLoaded) {
		this.locationsLoaded = locationsLoaded;
	}
	
	/**
	 * View.invalidate must run on the UI thread, while postInvalidate queues the redraw there from
	 * any thread, so the call is chosen by comparing loopers.
	 */
	public void tryForceRefresh(){
		if (Looper.getMainLooper().equals(Looper.myLooper())){
		    // Called from the main thread.
			mMapView.invalidate();
		}
		else{
		    // Called from a background thread.
		    mMapView.postInvalidate();
		}
	}
}
