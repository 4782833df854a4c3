/*
 * Models one restaurant location as public fields, and keeps in static state the location
 * database, local storage, the favourites map, the ignored-id list and an HTTP client. init must
 * run first, because the storage, database and HTTP helpers read the fields it sets. A sync starts
 * at tryInitializeIfNecessary and runs HttpClient's chain: register the device, fetch the server
 * revision, and download and import locations when that revision is newer than the stored one. It
 * then rebuilds favourites from push subscriptions and sets isInitialized. Favouriting subscribes
 * to a per-phone push channel and records it in Parse before updating favourites, and both
 * favouriting and unfavouriting broadcast a local change intent.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenlevan.perkins.utils.Utils;
import com.google.android.maps.GeoPoint;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.PushService;
import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restaurant {
	/**
	 * done gets success plus the Throwable that ended the run; every success path in this class
	 * passes null as the error.
	 */
	public interface Callback {
        public void done(boolean success, Throwable error);
    }
	
	/**
	 * Storage and the database are set up before favourites are read, because retrieveFavorites
	 * resolves each stored id through getRestaurants() and drops ids the database lacks;
	 * httpClient is created last and is needed by tryInitializeIfNecessary.
	 */
	public static void init(Activity context) {
		localStorage = new LocalStorage(context, PerkinsActivity.PERKINS_STORAGE_KEY);
		locationsDb = LocationsDatabase.getInstance(context.getApplicationContext());
		retrieveFavorites();
		retrieveIgnoredLocations();
		httpClient = new HttpClient(context);
	}
	
	/**
	 * Has three outcomes: offline reports false with an IllegalStateException, a first call starts
	 * the sync, and a call made while a sync runs or after one finished reports success at once,
	 * even before a running sync has delivered data. A null callback is allowed.
	 */
	public static void tryInitializeIfNecessary(Context context, Callback callback) {
		if (Utils.isNetworkConnected(context)) {
			if (!isInitialized && !isInitializing) {
				PerkinsActivity.logThis("Initializing locations with callback " + callback);
				httpClient.initSetupLocations(callback, context);
			} else {
				if (callback != null) callback.done(true, null);
			}
		} else {
			if (callback != null) callback.done(false, new IllegalStateException("No internet connection"));
		}
	}
	
	/**
	 * Callers in this class index the returned map by PerkinsLocationId, which is how favourite
	 * and ignored ids are stored.
	 */
	public static HashMap<Integer, Restaurant> getRestaurants() {
		return locationsDb.getLocations();
	}
	
	public static Restaurant getRestaurant(String name) {
		return locationsDb.getLocationsByName().get(name);
	}
	
	/**
	 * Returns the static map itself, not a copy, so callers see later changes made by addFavorite,
	 * removeFavorite and the sync.
	 */
	public static HashMap<Integer, Restaurant> getFavoriteLocations() {
		return favorites;
	}
	
	/**
	 * distanceBetween writes metres into results[0], so a location 999 m away counts as close and
	 * one exactly 1000 m away does not.
	 */
	public boolean isCloseTo(Location location) {
		float[] results = new float[1];
		Location.distanceBetween(Latitude, Longitude, location.getLatitude(), location.getLongitude(), results);
		return (results[0] < 1 * 1000); // returns true if distance is less than 1 km
	}
	
	/**
	 * Keyed by PerkinsLocationId, so adding the same location twice leaves one entry; the id set
	 * is written to storage on each change.
	 */
	public static void addFavorite(Restaurant loc) {
		favorites.put(loc.PerkinsLocationId, loc);
		storeFavorites();
	}
	
	public static void removeFavorite(Restaurant loc) {
		favorites.remove(loc.PerkinsLocationId);
		storeFavorites();
	}
	
	/**
	 * Stores the ids comma-joined, e.g. keys 12 and 40 become "12,40" (in HashMap order); an empty
	 * map stores null instead of an empty string.
	 */
	public static void storeFavorites() {
		if (favorites.size() > 0)
			localStorage.setItem("Fav_Locations", TextUtils.join(",", favorites.keySet()));
		else 
			localStorage.setItem("Fav_Locations", null);
	}
	
	/**
	 * Rebuilds the map from the stored string, skipping pieces that are not integers and ids the
	 * database does not hold, so "12,abc,40" keeps 12 and 40 only if both are known locations.
	 */
	private static void retrieveFavorites() {
		Log.d(TAG, "Saving favorites");
		favorites = new HashMap<Integer, Restaurant>();
		String favoritesStr = localStorage.getItem("Fav_Locations");
		if (favoritesStr != null) {
			for (String loc : favoritesStr.split(",")) {
				try {
					int locInt = Integer.valueOf(loc);
					Restaurant restaurant = getRestaurants().get(locInt);
					if (restaurant != null)
						favorites.put(locInt, restaurant);
				} catch (NumberFormatException ex) {
					// Do nothing
				}
			}
		}
	}
	
	/**
	 * Clears both the stored string and the in-memory list, so isIgnored turns false for every
	 * location at once.
	 */
	public static void resetIgnoredLocations() {
		localStorage.setItem("Ignored_Locations", null);
		ignoredLocations.clear();
	}
	
	/**
	 * Unlike favourites, ids here are not checked against the database; each comma-separated piece
	 * is parsed straight into the list.
	 */
	private static void retrieveIgnoredLocations() {
		Log.d(TAG, "Saving ignored locations");
		ignoredLocations = new ArrayList<Integer>();
		String ignoredStr = localStorage.getItem("Ignored_Locations");
		if (ignoredStr != null) {
			for (String loc : ignoredStr.split(",")) {
				ignoredLocations.add(Integer.valueOf(loc));
			}
		}
	}
	
	/**
	 * The list is not deduplicated, so ignoring one location twice stores its id twice; the whole
	 * list is rewritten to storage each time.
	 */
	public void ignore() {
		ignoredLocations.add(PerkinsLocationId);
		localStorage.setItem("Ignored_Locations", TextUtils.join(",", ignoredLocations));
	}
	
	/**
	 * The null check lets this run before init has built the list, and then it reports false.
	 */
	public boolean isIgnored() {
		return ignoredLocations != null && ignoredLocations.contains(PerkinsLocationId);
	}
	
	/**
	 * A true result only means the background task was started; the real outcome comes later
	 * through the callback. When offline it shows an alert, returns false and never calls the
	 * callback.
	 */
	public boolean favoriteLocation(Context context, Callback callback){
		boolean success = true;
		
		try {
			if (Utils.isNetworkConnected(context)) {
				FavoriteTask task = new FavoriteTask(callback);
				task.execute(this);
			} else {
				PerkinsActivity.showInternetErrorAlert(PerkinsActivity.getInstance(), "Internet functionality is required to add a location to My Locations.");
				success = false;
			}
		} catch(Exception ex) {
			Log.d("PerkinsActivity", ex.getLocalizedMessage());
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Runs synchronously on the caller's thread: unsubscribes from the location's push channel,
	 * removes the favourite, then broadcasts. Any exception is logged and the method returns
	 * false.
	 */
	public boolean unfavoriteLocation(Context context){
		boolean success = false;
		
		try {
			if (Utils.isNetworkConnected(context)) {
				String channel = getChannel();
				PushService.unsubscribe(PerkinsActivity.getInstance(), channel);
				Restaurant.removeFavorite(this);
				notifyFavoriteChanged();
				success = true;
			} else {
				PerkinsActivity.showInternetErrorAlert(PerkinsActivity.getInstance(), "Internet functionality is required to remove a location from My Locations.");
			}
		} catch(Exception ex) {
			Log.d("PerkinsActivity", ex.getLocalizedMessage());
		}
		
		return success;
	}
	
	public boolean isFavorite() {
		return getFavoriteLocations().containsKey(this.PerkinsLocationId);
	}
	
	/**
	 * GeoPoint holds microdegrees, so dividing by 1E6 gives degrees, e.g. 44977753 becomes
	 * 44.977753. An empty collection returns null, and because the test is strict, ties keep the
	 * earlier location.
	 */
	public static Restaurant closestTo(Collection<Restaurant> restaurants, GeoPoint target) {
		float minDistance = Float.MAX_VALUE;
		Restaurant rtn = null;
		for (Restaurant loc : restaurants) {
			float[] results = new float[1];
			Location.distanceBetween(loc.Latitude, loc.Longitude, (double) target.getLatitudeE6() / 1E6, (double) target.getLongitudeE6() / 1E6, results);
			float distance = results[0];
			if (distance < minDistance) {
				minDistance = distance;
				rtn = loc;
			}
		}
		
		return rtn;
	}
	
    public String LocationName;
    public String Address;
    public String City;
    public String State;
    public String Zip;
    public String Phone;
    public double Latitude;
    public double Longitude;
    public boolean HasWifi;
    public String HoursString;
    /**
     * Key for the favourites map, the ignored list and the stored id strings.
     */
    public int PerkinsLocationId;

    private static LocalStorage localStorage;
    private static LocationsDatabase locationsDb;
	private static HttpClient httpClient;
	/**
	 * Created in retrieveFavorites; filled by addFavorite and by the sync's getFavoriteLocations,
	 * and emptied only through removeFavorite.
	 */
	private static HashMap<Integer, Restaurant> favorites;
	private static ArrayList<Integer> ignoredLocations;
	/**
	 * Volatile because the sync sets these flags on background threads while
	 * tryInitializeIfNecessary reads them on the caller's thread. isInitializing is true while a
	 * sync runs, and isInitialized becomes true only when one finishes.
	 */
	private static volatile boolean isInitializing = false;
	private static volatile boolean isInitialized = false;

	private static final String TAG = "PerkinsRestaurant";


    @Override
    public String toString() {
        return this.LocationName + ": " + this.Address + " " + this.City + ", " + this.State + " " + this.Zip + "; " + this.Phone;
    }

    /**
     * Push channel name built from the phone, e.g. phone "123" gives "x-123"; getFavoriteLocations
     * strips "x-" to get the phone back.
     */
    public String getChannel() {
        return "x-" + this.Phone;
    }
    
	/**
	 * Does the blocking Parse work in doInBackground and hands any ParseException to
	 * onPostExecute, which reports through the callback.
	 */
	private static class FavoriteTask extends AsyncTask<Restaurant, Void, Exception> {
		private Callback callback;
		
		private FavoriteTask(Callback c) {
			callback = c;
		}
		
        @Override
        protected Exception doInBackground(Restaurant... params) {
        	
            Restaurant loc = params[0];
            
            Exception error = null;

            String channel = loc.getChannel();

            try {
                Log.d(TAG, "Subscribing to channel " + channel + " for installation " + ParseInstallation.getCurrentInstallation().getInstallationId());
                PushService.subscribe(PerkinsActivity.getInstance(), channel, PerkinsActivity.class);
                // The Parse record is saved before the favourite is added, so a ParseException
                // here skips addFavorite and the broadcast, although the push subscription above
                // already happened.
                addChannelSubscription(channel);
                Restaurant.addFavorite(loc);
                notifyFavoriteChanged();
            } catch (ParseException ex) {
            	error = ex;
            }
            
            return error;
        }
        
        @Override
        protected void onPostExecute(Exception ex) {
        	boolean success = true;
        	if (ex != null) {
        		success = false;
        		Log.e(TAG, "Error favoring location", ex);
        	}
        	
        	if (callback != null) callback.done(success, ex);
        }
    }

    /**
     * Looks for an existing record with this channel and user id and saves a new one only when
     * none exists, so favouriting a location again adds no duplicate. find() and save() block, so
     * this runs only from FavoriteTask's background thread.
     */
    private static void addChannelSubscription(String channel) throws ParseException {
        String androidId = Utils.getUserId();
        ParseQuery<ParseObject> subscriptionQuery = new ParseQuery<ParseObject>("ChannelSubscription");
        subscriptionQuery.whereEqualTo("channel", channel);
        subscriptionQuery.whereEqualTo("endUserId", androidId);

        Log.d(TAG, "Looking for subscriptions with user id " + androidId + " and channel " + channel);

        List<ParseObject> channelSubs = subscriptionQuery.find();

        Log.d(TAG, "Found " + channelSubs.size());

        if (channelSubs.size() == 0) {
            Log.d(TAG, "Adding channel subscription, channel = " + channel +
                    ", endUserId = " + androidId +
                    ", installationId = " + ParseInstallation.getCurrentInstallation().getInstallationId());

            ParseObject sub = new ParseObject("ChannelSubscription");
            sub.put("channel", channel);
            sub.put("endUserId", androidId);
            sub.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());

            Log.d(TAG, "Saving");

            sub.save();

            Log.d(TAG, "Successfully saved ChannelSubscription");
        }
    }
    
    /**
     * Receivers must register for this exact action string; it is sent after each favourite
     * change.
     */
    private static void notifyFavoriteChanged() {
    	Intent intent = new Intent("com.fenlevan.perkins.my-perkins-changed");
        LocalBroadcastManager.getInstance(PerkinsActivity.getInstance()).sendBroadcast(intent);
    }
    
    private static class HttpClient {
    	private  Context mContext;
    	private AsyncHttpClient client;
    	// loopj's responder holds its handler only weakly, so the handler of the pending request is
    	// held here, or it may be collected before it answers.
    	private AsyncHttpResponseHandler pendingHandler;

    	public HttpClient(Context c) {
    		client = new AsyncHttpClient();
    		mContext = c;
    	}
        
        /**
         * First step of the sync chain: register the device, then call getRevision. Every failure
         * branch here and in later steps clears isInitializing and reports false.
         */
        public void initSetupLocations(final Callback callback, final Context context) {
        	// A caller without a callback (the connectivity receiver) gets one that does nothing.
        	final Callback cb = callback != null ? callback : new Callback() {
        		public void done(boolean success, Throwable error) {
        		}
        	};
        	// Set before the network check, so a concurrent tryInitializeIfNecessary already sees
        	// a sync in progress.
        	isInitializing = true;
        	
        	Log.d("HttpClient", "About to GET register device: " + PerkinsActivity.getSavedDeviceId());
        	PerkinsActivity.logThis("About to GET register device");
        	if (!Utils.isNetworkConnected(context)) {
        		cb.done(false, new IllegalStateException("No internet connection"));
        		isInitializing = false;
        	}
        	else {
        		PerkinsActivity.logThis("setup Locations and we have internet");
            	//register device
        		client.get(getAbsoluteUrl("MobileUser/RegisterDevice?app=Perkins&platform=android&deviceId="+PerkinsActivity.getSavedDeviceId()), pendingHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response)  {
                        Log.d("HttpClient", "GOT register device");
                        PerkinsActivity.logThis("GOT register device");
                        RemoteLogger.getInstance().flush();
                        getRevision(cb, context);

                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Log.e("HttpClient", content, error);
                        PerkinsActivity.logThis("Error: " + content);
                        isInitializing = false;
                        RemoteLogger.getInstance().flush();
                        cb.done(false, error);
                    }
                });
        	}

        }

        /**
         * A missing stored revision counts as 0, so any positive server revision forces the first
         * download. With "7" stored, a server answer of 9 downloads revision 9, while 7 or less
         * keeps the local data and only restores favourites.
         */
        private void getRevision(final Callback cb, final Context context) {
            PerkinsActivity.logThis("About to GET revision");
            Log.d("HttpClient", "About to GET revision");


            String localRevisionStr = localStorage.getItem("Locations_Revision");
            final int localRevision = localRevisionStr == null ? 0 : Integer.valueOf(localRevisionStr);
            
            if (!Utils.isNetworkConnected(context)) {
        		cb.done(false, new IllegalStateException("No internet connection"));
        		isInitializing = false;
        	}
            else {
	            Log.d("HttpClient", "Current revision is " + localRevision);
	            client.get(getAbsoluteUrl("Location/Revision?app=Perkins"), pendingHandler = new AsyncHttpResponseHandler() {
	                @Override
	                public void onSuccess(String response) {
	                    PerkinsActivity.logThis("GOT revision: "+response);
	
	                    Log.d("HttpClient", "GOT revision");
	
	                    Log.d("HttpClient", "New revision is " + response);
	
	                    try {
	
	                        // A non-numeric body throws here and is caught below, which shows a
	                        // toast and ends the sync with false.
	                        int serverRevision = Integer.valueOf(response);
	
	                        // A server revision that is equal or older skips the download and
	                        // keeps the local database; the favourites are still restored, in a
	                        // background task as after a download, since find() blocks.
	                        if (serverRevision > localRevision) {
	                            getLocations(serverRevision, cb, context);
	                        } else {
	                            new AsyncTask<Void, Void, Void>() {
	                                @Override
	                                protected Void doInBackground(Void... params) {
	                                    finishWithFavorites(cb, context);
	                                    return null;
	                                }
	                            }.execute();
	                        }
	
	                    } catch (Exception e) {
		                	Toast.makeText(PerkinsActivity.getInstance(), "Locations did not sync", Toast.LENGTH_LONG).show();
		                	Log.d("PerkinsActivity", e.getLocalizedMessage());
		            		TestFlight.log("Perkins app error: " + e.getLocalizedMessage() + " " + e.getStackTrace()[0].getFileName() + " " + e.getStackTrace()[0].getLineNumber());
		            		isInitializing = false;
		            		cb.done(false, e);
	                    }
	                }
	
	                @Override
	                public void onFailure(Throwable error, String content) {
	                	PerkinsActivity.logThis("error: "+error.getLocalizedMessage()+" "+content);
	                    Log.d("HttpClient", content);
	                    isInitializing = false;
	                    cb.done(false, error);
	                }
	            });
            }
        }

        /**
         * The JSON is parsed and imported inside an AsyncTask's doInBackground, off the handler's
         * callback. The revision is saved only after the import succeeds, so a failed import
         * downloads again on the next sync.
         */
        private void getLocations(final int revision, final Callback cb, final Context context) {
        	
        	PerkinsActivity.logThis("About to GET locations");
            Log.d("HttpClient", "About to GET locations");

            if (!Utils.isNetworkConnected(context)) {
        		cb.done(false, new IllegalStateException("No internet connection"));
        		isInitializing = false;
        	}
            else {
            		PerkinsActivity.logThis("PerkinsActivity::getLocations::hasNetwork");
            		
		            client.get(getAbsoluteUrl("Location/Json?app=Perkins"), pendingHandler = new JsonHttpResponseHandler() {
		                @Override
		                public void onSuccess(final JSONObject locObj) {
		                	PerkinsActivity.logThis("PerkinsActivity::getLocations::onSuccess");
		                	new AsyncTask<JSONObject, Void, Void>(){
		
								@Override
								protected Void doInBackground(JSONObject... locObj) {
					               PerkinsActivity.logThis("PerkinsActivity::getLocations::GOT locations");
					
					   			 try {
					                     JSONArray locations = locObj[0].getJSONArray("perkinsLocations");
					
					                     locationsDb.ImportFromJSON(locations);
					                     
					                     // The favourites step passes the activity instance to
					                     // PushService, so without one the sync fails here and the
					                     // new revision is not saved.
					                     if (PerkinsActivity.getInstance() == null) {
					                    	 cb.done(false, new IllegalStateException("No PerkinsActivity"));
					                    	 isInitializing = false;
					                     }
					                     else {
					                    	 // Saved as a decimal string, which getRevision reads
					                    	 // back with Integer.valueOf.
					                    	 localStorage.setItem("Locations_Revision", String.valueOf(revision));
					
					                    	 finishWithFavorites(cb, context);
					                     }
					
					                 } catch (JSONException e) {
					                	 PerkinsActivity.logThis("PerkinsActivity::getLocations::onSuccess - "+e.getLocalizedMessage());
					                     e.printStackTrace();
					                     isInitializing = false;
					                     cb.done(false, e);
					                 }
								
								return null;
							}
		                		
		                	}.execute(locObj);
		                    
		                }
		
		                @Override
		                public void onFailure(Throwable error, String content) {
		                	 PerkinsActivity.logThis("PerkinsActivity::getLocations::onFailure "+error.getLocalizedMessage()+" "+content);
		                    Log.d("HttpClient", content);
		                    isInitializing = false;
		                    cb.done(false, error);
		                }
		            });
            	}
        }
        
        /**
         * Ends a successful sync on a background thread: restores the favourites, then marks the
         * locations initialized before clearing isInitializing, so no caller in between sees
         * neither flag and starts a second sync.
         */
        private void finishWithFavorites(Callback cb, Context context) {
        	getFavoriteLocations(context);
        	isInitialized = true;
        	isInitializing = false;
        	cb.done(true, null);
        }

        /**
         * Rebuilds favorites from Parse by matching subscribed channel phones to Locations, then
         * uses sdId as the local key. It adds entries but never removes them. Its find() call
         * blocks, so both paths run it in a background task.
         */
        public void getFavoriteLocations(Context context) {
        	Log.d("HttpClient", "About to GET favorites");
        	// Offline, nothing changes here and finishWithFavorites still reports success.
        	if (Utils.isNetworkConnected(context)) {
            	Set<String> setOfAllSubscriptions = PushService.getSubscriptions(PerkinsActivity.getInstance());
            	
            	Set<String> phoneSet = new HashSet<String>(setOfAllSubscriptions.size());
            	
            	for(String s : setOfAllSubscriptions) {
            		phoneSet.add(s.replace("x-", ""));
            	}
            	
            	ParseQuery<ParseObject> locationQuery = new ParseQuery<ParseObject>("Locations");
            	locationQuery.whereContainedIn("Phone", phoneSet);
            	try {
            		for (ParseObject location : locationQuery.find()) {
            			// Parse's sdId is used as the key into the local database, which is
            			// indexed by PerkinsLocationId.
            			int locId = location.getInt("sdId");
            			HashMap<Integer, Restaurant> locations = Restaurant.getRestaurants();
            			if (locations != null) {
            				Restaurant loc = locations.get(locId);
                			if (loc != null) {
                				favorites.put(loc.PerkinsLocationId, loc);
                			}
            			}
            		}
				} catch (ParseException e) {
					// The exception is only printed, so a failed query still ends the sync as a
					// success with favourites unchanged.
					e.printStackTrace();
				}

        	}
        }

        /**
         * Prefixes the base URL from the string resource; this needs the activity instance to
         * exist when each request is built.
         */
        private String getAbsoluteUrl(String relativeUrl) {
        	return PerkinsActivity.getInstance().getResources().getString(R.string.smartdirect_url) + relativeUrl;
        }
    }
}
