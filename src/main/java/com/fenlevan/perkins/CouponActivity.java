/*
 * Hosts a Cordova web view that renders a coupon's HTML, taken from the launching intent's rich
 * push data, and exposes this activity and a holder of app keys and the installation id to page
 * JavaScript. Each onResume re-reads the intent extras, asks for one location fix and reloads the
 * page. When the page reports a redemption through trackEvent, a CouponRedemption record is saved
 * that links the coupon, the user, the installation and, if the device is close to a known
 * restaurant, that restaurant's location. Every tracked event is also sent to analytics. The
 * remaining members implement CordovaInterface so plugins can start activities and receive their
 * results.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.fenlevan.perkins.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponActivity extends Activity implements CordovaInterface {
	CordovaWebView cwv;
	private ParcelableParseObject richPush;
	private String couponId;
	private ParseObject coupon;
	private LocationManager locationService;
	/**
	 * Set by the single-update listener and read on the AsyncTask's worker thread. It stays null
	 * until a fix arrives, and redemptions saved before then carry no coordinates or location.
	 */
	private Location currentLocation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		cwv = (CordovaWebView) findViewById(R.id.couponWebView);
		Config.init(this);
		cwv.restoreState(savedInstanceState);
		// Page scripts reach trackEvent under the name AndroidObj; only methods marked
		// @JavascriptInterface are callable from them.
		cwv.addJavascriptInterface(this, "AndroidObj");
		cwv.addJavascriptInterface(new ParseInfo(getString(R.string.app_key), getString(R.string.client_key),
				getString(R.string.javascript_key), ParseInstallation.getCurrentInstallation().getInstallationId()), "ParseInfo");
	}
	
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		cwv.handlePause(true);
	}

	// Resuming the cordova plugin
	@Override
	public void onResume() {
		super.onResume();

		// The location manager is borrowed from PerkinsActivity's current instance. Without one,
		// the field keeps the value from an earlier resume, or stays null, in which case no fix is
		// requested.
		if (PerkinsActivity.getInstance() != null) {
			locationService = PerkinsActivity.getInstance()
					.getLocationService();
		}
		
		if (null != locationService) {
			Criteria criteria = new Criteria();
			// Requests one fix per resume. A null looper makes the callback run on the calling
			// thread's looper, here the main thread.
			locationService.requestSingleUpdate(criteria, new LocationListener() {
						@Override
						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}

						@Override
						public void onProviderEnabled(String provider) {
						}

						@Override
						public void onProviderDisabled(String provider) {
						}

						@Override
						public void onLocationChanged(Location location) {
							currentLocation = location;
						}
					}, null);
		}
		
		Intent intent = getIntent();
		// The launching intent must carry a richPush extra; without it, the getJSONObject call
		// below fails with NullPointerException.
		richPush = intent.getParcelableExtra("richPush");
		couponId = intent.getStringExtra("couponId");
		
		// Builds an unfetched reference from the id alone, which is enough to store as a pointer
		// in redemption records without a network query.
		coupon = new ParseObject("Coupon");
		coupon.setObjectId(couponId);

		cwv.handleResume(true, false);

		JSONObject jsonObject = richPush.getJSONObject("data");
		try {
			String html = jsonObject.getString("html");
			// Every ##InstallID## token is replaced, so a link ending in "?i=##InstallID##"
			// receives this installation's real id.
			html = html.replace("##InstallID##", ParseInstallation.getCurrentInstallation().getInstallationId());
			
			Log.d("PerkinsCouponActivity", "Loading html: " + html);			
			
			cwv.getSettings().setDefaultTextEncodingName("utf-8");
			// The HTML is loaded from a string with a fixed base URL, so relative links and
			// scripts resolve against that origin.
			cwv.loadDataWithBaseURL("http://www.example.com", html, "text/html", "utf-8", null);

			cwv.clearHistory();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	// Releases the cordova web view
	@Override
	public void onDestroy() {
		super.onDestroy();
		cwv.handleDestroy();		
	};

	 // This will be called when tracking events
    @JavascriptInterface
    public void trackEvent(final String category, final String event, final String label) {
        // The work runs in an AsyncTask because getFirst() and save() below are blocking network
        // calls.
        AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				// Only the event name CouponRedeemed creates a record; category and label are used
				// only for the analytics hit sent afterwards.
				if (event.equals("CouponRedeemed")) {
					ParseObject couponRedemption = new ParseObject("CouponRedemption");
					
					couponRedemption.put("coupon", coupon);
					couponRedemption.put("endUserId", Utils.getUserId());
					couponRedemption.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());

					if (currentLocation != null) {
						couponRedemption.put("latitude", currentLocation.getLatitude());
						couponRedemption.put("longitude", currentLocation.getLongitude());
						
						// Uses the first restaurant, in the map's iteration order, for which
						// isCloseTo is true, then stops. If none matches, the record gets
						// coordinates but no location fields.
						for (Restaurant loc : Restaurant.getRestaurants().values()) {
							if (loc.isCloseTo(currentLocation)) {
								couponRedemption.put("locationId", loc.PerkinsLocationId);
								
								ParseQuery<ParseObject> query =  new ParseQuery<ParseObject>("Locations");
								query.whereEqualTo("sdId", loc.PerkinsLocationId);
								try {
									// getFirst throws ParseException when no Locations row has
									// this sdId, so the record then keeps locationId but no
									// location pointer.
									ParseObject location = query.getFirst();
									couponRedemption.put("location", location);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								
								break;
							}
						}
					}
					
					try {
						couponRedemption.save();
					} catch (ParseException e) {
						e.printStackTrace();
						// Kept and saved once the device is online again, so no redemption is lost.
						couponRedemption.saveEventually();
					}
				}
				
				// Sent for every event, redeemed or not, after any record handling above.
				EasyTracker tracker = EasyTracker.getInstance(CouponActivity.this);
				// MapBuilder.createEvent().build() returns a Map of event fields and values that are set and sent with the hit.
	            tracker.send(MapBuilder.createEvent(category, event, label, null).build());
	            return null;
			}
		};
		task.execute();
        
    }		
	
	/**
	 * Handed to Cordova plugins through getThreadPool for their background work; a cached pool
	 * creates threads on demand and reuses idle ones.
	 */
	private final ExecutorService threadPool = Executors.newCachedThreadPool();

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	protected boolean keepRunning = true;

	protected boolean activityResultKeepRunning;


	/**
	 * The plugin that requested activity result.
	 */
	protected CordovaPlugin activityResultCallback = null;

	/**
	 * Set the plugin to be called when an activity result occurs.
	 */
	public void setActivityResultCallback(CordovaPlugin plugin) {
		this.activityResultCallback = plugin;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}

	/**
	 * Launch an activity for which you would like a result when it finished.
	 * 
	 * @param command
	 *            The command object
	 * @param intent
	 *            The intent to start
	 * @param requestCode
	 *            The request code that is passed to callback to identify the
	 *            activity
	 */
	public void startActivityForResult(CordovaPlugin command, Intent intent,
			int requestCode) {
		this.activityResultCallback = command;
		// Remembers the keepRunning value that was in effect before a result-returning start
		// clears it.
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return
		// results
		if (command != null) {
			this.keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Forwards each result, whatever its request code, to the plugin registered by the latest
		// startActivityForResult or setActivityResultCallback call, if there is one.
		CordovaPlugin callback = this.activityResultCallback;
		if (callback != null) {
			callback.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
