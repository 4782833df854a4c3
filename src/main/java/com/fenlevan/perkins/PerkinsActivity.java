/*
 * Builds the app's five-tab screen, registers the device with Parse, and watches location fixes so
 * it can offer to save nearby restaurants. onCreate gets the location manager (prompting if GPS is
 * off), saves the Parse installation, adds the tabs, and switches to the Coupons tab when there
 * are unread messages. The installation's save callback stores the device id and starts restaurant
 * initialization, and a successful initialization requests location updates. The connectivity
 * receiver is registered in onResume and unregistered in onPause, and onPause also removes
 * location updates. Static fields hold the live instance, the device id and the single-dialog flag
 * for every caller.
 */
package com.fenlevan.perkins;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlevan.perkins.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;
import com.testflightapp.lib.TestFlight;

import java.util.Collection;

/**
 * Each tab's content is a separate activity started from an Intent, which is why this extends
 * TabActivity.
 */
@SuppressLint("UseSparseArrays")
public class PerkinsActivity extends TabActivity
{
	/**
	 * Assigned in setUpTabs. The unread-count callback in onCreate uses it to jump to tab index 2.
	 */
	protected TabHost mTabHost;
	public static final String PERKINS_STORAGE_KEY = "com.fenlevan.perkins.storage";
	/**
	 * Set at the start of onCreate and cleared in onDestroy, so static callers get null outside
	 * that window.
	 */
	protected static PerkinsActivity instance = null;
	private LocationManager locationManager;
	private static String deviceId;
	private static final String TAG = "PerkinsActivity";
	private static volatile boolean alertShowing = false;	
	/**
	 * Set to true only by the More tab's click handler; nothing in this class reads it or clears
	 * it.
	 */
	public boolean forceTabRedraw = false;	
	/**
	 * Kept so a repeat call to getLocationService can dismiss the earlier prompt instead of
	 * stacking a second one.
	 */
	private AlertDialog locationServiceDialog;
	/**
	 * Starts true, but onCreate sets it to false, so logThis and checkPoint send remote logs only
	 * for calls made before the first onCreate.
	 */
	private static boolean isDebuggable = true;
	
	private LocationMapActivity locationMapActivity;
	
	public LocationMapActivity getLocationMapActivity() {
		return locationMapActivity;
	}


	public void setLocationMapActivity(LocationMapActivity locationMapActivity) {
		this.locationMapActivity = locationMapActivity;
	}


	/**
	 * Created in onCreate before the first onResume registers it, so registerReceiver never gets a
	 * null receiver.
	 */
	private ConnectivityChangedReceiver connectivityReceiver;
	
	/**
	 * Each fix scans every restaurant. Because of the flag, a fix near two unsaved restaurants
	 * prompts only for the first one checked; the second is reconsidered on a later fix.
	 */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged( Location location )
		{
			checkPoint("PerkinsActivity::onLocationChanged");
			Log.d("PerkinsActivity.onLocationChanged", "onLocationChanged called.");
			// Only the map's values are used; the toArray call exists just to log how many there
			// are.
			Collection<Restaurant> restaurants = Restaurant.getRestaurants().values();
			Log.d("PerkinsActivity.onLocationChanged", String.format("locations count: %d", restaurants.toArray().length));
			for (final Restaurant loc : restaurants) {
	            if (loc.isCloseTo(location)) {
	            	checkPoint("PerkinsActivity::isCloseToA_Location");
	            	Log.d("LocationListener", "Close to " + loc.LocationName);
					
					if (loc.isFavorite() || loc.isIgnored()) {
						Log.d("LocationListener", "Ignored.");
						//Don't do anything if it's already faved or the user has said it's ignored
					}
					else {
						// A static volatile flag keeps at most one proximity dialog open across
						// all fixes. Each button handler, and a cancel, clears it so a later fix
						// can prompt again.
						if (!alertShowing) {
							alertShowing = true;
							new AlertDialog.Builder(PerkinsActivity.this)
							    .setTitle("Perkins Proximity Alert!!!")
							    .setMessage("Would you like to add the Perkins at " + loc.Address + " to your Locations list and receive coupons and special offers?")
							    .setPositiveButton("Fave", new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) {
										// Favoriting runs asynchronously, and its callback
										// refreshes the inbox count whether or not it succeeded.
										loc.favoriteLocation(PerkinsActivity.this, new Restaurant.Callback() {
											@Override
											public void done(boolean success, Throwable error) {
												try {
													PerkinsInboxActivity.setMessageCount();
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										});
							    		// Cleared right away instead of in the callback, so
							    		// another fix can prompt while the favorite is still being
							    		// saved.
							    		alertShowing = false;
										EasyTracker.getInstance(PerkinsActivity.this).send(MapBuilder
												.createEvent("PerkinsProximityAlert",   // Event category (required)
														     "FavedProximatePerkins",  // Event action (required)
														     loc.LocationName,   // Event label
														     null)            // Event value
														     .build()
																);

							        }
							     })
							    .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
							        public void onClick(DialogInterface dialog, int which) { 
							            loc.ignore();
										EasyTracker.getInstance(PerkinsActivity.this).send(MapBuilder
												.createEvent("PerkinsProximityAlert",   // Event category (required)
														     "IgnoredProximatePerkins",  // Event action (required)
														     loc.LocationName,   // Event label
														     null)            // Event value
														     .build()
																);

							            alertShowing = false;
							        }
							     })
							    .setOnCancelListener(new DialogInterface.OnCancelListener() {
							        public void onCancel(DialogInterface dialog) {
							            alertShowing = false;
							        }
							     })
							     .show();
						}
					}
		        }
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Matches connectivity-change broadcasts; onResume pairs it with connectivityReceiver.
	 */
	private IntentFilter receiverIntent = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	
    /**
     * Reached only from the successful installation save. It requests location updates on success,
     * and it logs nothing when initialization fails with a null error.
     */
    private void initLocations() {
		Restaurant.tryInitializeIfNecessary(PerkinsActivity.this, new Restaurant.Callback() {
			@Override
			public void done(boolean success, Throwable error) {
				Log.d("PerkinsActivity", "Returned from initializing locations");
				if (success) {
		        	setProxAlerts();
		        }
				else if (error != null) {
					Log.e("PerkinsActivity", "Error getting locations", error);
				}
			}
        });
    }
    
    /**
     * Returns null before the first onCreate and after onDestroy.
     */
    public static PerkinsActivity getInstance() {
		return instance;
	}

	public static void showAlert(Context c, String msg, DialogInterface.OnClickListener onClick) {
    	new AlertDialog.Builder(c).setMessage(msg).setPositiveButton("OK", onClick).show();
    }

	/**
	 * The Parse installation id, set once the installation is saved; null until then.
	 */
	public static String getSavedDeviceId() {
		return deviceId;
	}

	public static void setDeviceId(String deviceId) {
		PerkinsActivity.deviceId = deviceId;
	}
	
	

	/**
	 * Always writes to logcat and TestFlight; the remote logger gets the message only while
	 * isDebuggable is true.
	 */
	public static void logThis(String message) {
		Log.d("PerkinsActivity", message);
		if(isDebuggable) {
			RemoteLogger.getInstance().log(message);
		}
		TestFlight.log(message);
	}
	
	/**
	 * Always records the TestFlight checkpoint; it is mirrored to the remote logger only while
	 * isDebuggable is true.
	 */
	public static void checkPoint(String checkPointTxt) {
		if(isDebuggable) {
			RemoteLogger.getInstance().log(checkPointTxt);
		}
		TestFlight.passCheckpoint(checkPointTxt);		
	}

	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG, "PerkinsActivity onStart called");
		EasyTracker.getInstance(this).activityStart(this);
		// Requests updates on every start. onPause removes them, and re-requesting with the same
		// listener replaces the earlier request.
		setProxAlerts();
		// The install event is sent once, and the HAS_RUN flag is then stored with commit so later
		// starts skip it.
		SharedPreferences settings = getSharedPreferences("FIRST_RUN", MODE_PRIVATE);
        Boolean hasRun = settings.getBoolean("HAS_RUN", false); // will return false if it has not been set yet.
        if(!hasRun) {
        	Log.d(TAG, "First Run!");
        	EasyTracker.getInstance(this).send(MapBuilder
        			.createEvent("PerkinsActivity",   // Event category (required)
        					"NewPerkinsAppInstall",  // Event action (required)
        					null,   // Event label
        					null)            // Event value
        					.build()
        					);
        	SharedPreferences.Editor editor = settings.edit(); 
        	editor.putBoolean("HAS_RUN", true);
        	// commit writes synchronously, so the flag is on disk before onStart returns.
        	editor.commit();
        }
        
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "PerkinsActivity onCreate called");
		super.onCreate(savedInstanceState);
		
        instance = this;
        // Runs after the instance is set, so the checkPoint and logThis calls later in onCreate
        // skip the remote logger.
        isDebuggable = false;
        
		EasyTracker.getInstance(this).send(MapBuilder
				.createEvent("PerkinsActivity",   // Event category (required)
						     "ApplicationLaunched",  // Event action (required)
						     null,   // Event label
						     null)            // Event value
						     .build()
						     );
       
		
		// Remote WebView debugging is only supported for Android 4.4 +, and only a debuggable build
		// opens it.
		if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true); 
		}
		
		// Returns null and shows the GPS prompt when GPS is off; setProxAlerts handles the null
		// manager later.
		locationManager = getLocationService();
		
		connectivityReceiver = new ConnectivityChangedReceiver();
		        		
		// Runs before saveInstallation, so restaurant setup is done before the asynchronous save
		// callback calls initLocations.
		Restaurant.init(this);
		saveInstallation();
		Log.d(TAG, "Setting content view");

		// Portrait is locked before the layout is inflated.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		
		checkPoint("PerkinsActivity::setContentView");
		setUpTabs();
		
		Log.d(TAG, "Running upgrade process");
		Utils.upgrade(this);
		
		// If the count succeeds and is above zero, the activity shows tab index 2, which is
		// Coupons, the third tab added in setUpTabs. A failed count leaves the Home tab selected.
		PerkinsInboxActivity.getUnreadMessageCount(new CountCallback() {
			@Override
			public void done(int i, ParseException e) {
				if(e == null && i > 0) {
					mTabHost.setCurrentTab(2);
				}
			}
		});
		
		checkPoint("PerkinsActivity::onCreate done");
		logThis("Done with onCreate");
		// Sends any buffered remote log lines at the end of creation.
		RemoteLogger.getInstance().flush();
	}

	void setUpTabs() {
		mTabHost = getTabHost();
		// The empty-widget check stops tabs from being added twice if this runs again on the same
		// host.
		if(mTabHost.getTabWidget().getTabCount() == 0) {
			Log.d(TAG, "Setting up tabs");

			setupTab(MainMenuActivity.class, "Home", R.drawable.house);
			setupTab(LocationTabActivity.class, "Locations", R.drawable.location);
			setupTab(PerkinsInboxActivity.class, "Coupons", R.drawable.coupons);
			setupTab(MyPerkinsTabActivity.class, "My Locs", R.drawable.perkins);
			setupTab(MoreActivity.class, "More", R.drawable.dialpad);

			// Child 4 is the More tab. This listener replaces the default tab click, so it must
			// select the tab itself after setting the flag.
			mTabHost.getTabWidget().getChildAt(4).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					forceTabRedraw = true;
					mTabHost.setCurrentTab(4);
				}
			});

			mTabHost.setCurrentTab(0);			
		}
	}

	void saveInstallation()
	{
		// Tags the installation with the app's end-user id before saving it in the background.
		final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		currentInstallation.put("endUserId",Utils.getUserId());
		currentInstallation.saveInBackground(new SaveCallback() {
			
			@Override
			public void done(ParseException e) {
				// Reads the current installation again inside the callback to report its id.
				ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
				if (e == null) 
				{
					checkPoint("ParseIdSaved_FINE");
					// The id must be stored before initLocations runs, because onResume and the
					// connectivity receiver check for it before syncing.
					setDeviceId(currentInstallation.getInstallationId());
					logThis("ParseID: "+currentInstallation.getInstallationId());
					initLocations();
					RemoteLogger.getInstance().setParseInstallID(currentInstallation.getInstallationId());
					RemoteLogger.getInstance().setTestFlightSession(TestFlight.getSessionID());
					logThis("Install ID Saved");
					RemoteLogger.getInstance().flush();
				}
				else 
				{
					// On failure the device id stays unset, so the location sync does not start:
					// onResume and the connectivity receiver wait for the id.
					Toast toast = 
							Toast.makeText(getApplicationContext(),
									"FAIL? setInstallationID('"+
											currentInstallation.getInstallationId()+
											"');",
											Toast.LENGTH_LONG);
					toast.show();
					logThis("Install Had error:: "+e.getLocalizedMessage());
					Log.e(TAG, "Error saving installation", e);
					checkPoint("ParseIdSaved_With_Error");
				}
			}
		});
	}

	/**
	 * Returns the system manager when GPS is enabled. Otherwise it shows the prompt and returns
	 * null.
	 */
	public LocationManager getLocationService() {
		Log.d("PerkinsActivity.LocationRelated", "GetLocationService called");
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if( !enabled )
		{			
			if (locationServiceDialog != null) {
				locationServiceDialog.dismiss();
			}
			
			// Not cancelable, so Back cannot dismiss it; only the Yes or No button closes it.
			locationServiceDialog = new AlertDialog.Builder(this).create();
			locationServiceDialog.setTitle("Location Services Disabled");
			locationServiceDialog.setMessage("For the best experience please turn on location services (GPS).");
			locationServiceDialog.setCancelable(false);
			locationServiceDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the system location settings; the prompt closes and is not shown again
					// until getLocationService runs again.
					Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity(myIntent);
				}
			});
			// No just closes the dialog; locationManager stays null until setProxAlerts finds GPS
			// enabled.
			locationServiceDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			locationServiceDialog.setIcon(android.R.drawable.ic_dialog_alert);
			locationServiceDialog.show();
			
			// Null here also makes onPause skip removeUpdates, which matches no updates having
			// been requested; setProxAlerts fetches the manager again once GPS is on.
			locationManager = null;
			
		}
		
		return locationManager;
	}

	public void setProxAlerts() {
		checkPoint("PerkinsActivity::setProxAlerts called");
		Log.d(TAG, "setProxAlerts called");
		try {
			// GPS turned on since it was found off: the manager is fetched again, without a prompt.
			if (locationManager == null) {
				LocationManager system = (LocationManager) getSystemService(LOCATION_SERVICE);
				if (system.isProviderEnabled(LocationManager.GPS_PROVIDER)) locationManager = system;
			}
			Criteria criteria = new Criteria();
	        // Empty criteria with enabledOnly false can return a provider that is currently
	        // disabled.
	        String bestProvider = locationManager.getBestProvider(criteria, false);
			// Updates arrive at most every 1000 ms and only after moving at least 5 m. While GPS is
			// off, locationManager is null and this throws NullPointerException, which the
			// RuntimeException branch logs, so no updates are requested.
			// Updates come on the main thread, as the listener shows dialogs; setProxAlerts is also
			// called from the sync's background thread.
			locationManager.requestLocationUpdates(bestProvider, 1000, 5, locationListener, Looper.getMainLooper());
		}
		catch (IllegalArgumentException e) {
			Log.e(TAG, "IllegalArgumentException in PerkinsActivity::setProxAlerts(): " + e.getMessage());
			PerkinsActivity.logThis("PerkinsActivity::IllegalArgumentException in PerkinsActivity::setProxAlerts(): " + e.getMessage());
		}
	    catch (RuntimeException e) {
	    	Log.e(TAG, "RuntimeException in PerkinsActivity::setProxAlerts(): " + e.getMessage());			
	    	PerkinsActivity.logThis("PerkinsActivity::RuntimeException in PerkinsActivity::setProxAlerts(): " + e.getMessage());
	    }	    
	    catch (Exception e) {
	    	Log.e(TAG, "un-anticipated exception in PerkinsActivity::setProxAlerts(): " + e.getMessage());			
	    	PerkinsActivity.logThis("PerkinsActivity::RuntimeException in PerkinsActivity::setProxAlerts(): " + e.getMessage());	    	
	    }
	}

	@Override
	protected void onDestroy()
	{
		// The activity is about to be destroyed.
		super.onDestroy();
		checkPoint("PerkinsActivity::onDestroy");
		// Clearing the static reference lets getInstance return null after destruction. Callbacks
		// using it can receive null.
		instance = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkPoint("PerkinsActivity::onResume");
		
		// The sync registers the device id, so it waits for saveInstallation's callback to set the
		// id and start it; a later resume retries a sync that has not completed.
		if (getSavedDeviceId() != null) {
			// The result is ignored: location updates are requested whether or not initialization
			// succeeded.
			Restaurant.tryInitializeIfNecessary(this, new Restaurant.Callback() {
				@Override
				public void done(boolean success, Throwable error) {
					setProxAlerts();
				}
			});
		}

        // Registered on every resume and matched by the unregister in onPause, which keeps the
        // calls balanced.
        registerReceiver(connectivityReceiver, receiverIntent);
        
		try {
			// Refreshes the inbox count on each resume; a Parse failure is only printed.
			PerkinsInboxActivity.setMessageCount();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		checkPoint("PerkinsActivity::onPause");

		// Unregistering a receiver that is not registered throws, so this depends on onResume
		// always registering it first.
		unregisterReceiver(connectivityReceiver);
		
		// Null when GPS was off, in which case no updates were requested.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Flushes remote logs before stopping the analytics session for this activity.
		RemoteLogger.getInstance().flush();
		checkPoint("PerkinsActivity::onStop");
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	/**
	 * The tag is used both as the tab spec's id and as its visible label; the content is a new
	 * Intent for the given activity class.
	 */
	private void setupTab(Class<?> activity, String tag, int image)
	{
		View tabview = createTabView(mTabHost.getContext(), tag, image);
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new Intent(this, activity));
		mTabHost.addTab(tabSpec);
	}

	private static View createTabView(final Context context, final String text, final int image) 
	{
		// Inflated with no parent, so the tab widget lays it out when it is added as the
		// indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
 
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
 
		ImageView iv = (ImageView) view.findViewById(R.id.tabsImage);
		iv.setImageResource(image);
 
		return view;
	}

	/**
	 * A null listener means OK only dismisses the dialog.
	 */
	public static void showInternetErrorAlert(Context c, String message) {
    	new AlertDialog.Builder(c)
    		.setTitle("Could Not Connect to the Internet")
    		.setMessage(message)
    		.setPositiveButton("OK", null).show();
    }

}
