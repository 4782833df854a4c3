/*
 * Holds app-wide helpers, most of which lean on PerkinsActivity.getInstance() and the Parse SDK.
 * getUserId derives a stable user id once and caches it in LocalStorage. It uses the Android id,
 * or, when that is missing or the known shared value, a SHA-256 digest of the device id or serial
 * plus the first Google account name. upgrade runs a one-time background migration. It refreshes
 * favorites from the Parse Locations class, subscribes to their push channels, stores them, and
 * calls the subscribeUser cloud function with that user id through resetSubscriptions. Its
 * completion flag is set only when that call succeeds, so the migration repeats on later runs
 * otherwise.
 */
package com.fenlevan.perkins.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenlevan.perkins.LocalStorage;
import com.fenlevan.perkins.PerkinsActivity;
import com.fenlevan.perkins.PerkinsInboxActivity;
import com.fenlevan.perkins.RemoteLogger;
import com.fenlevan.perkins.Restaurant;
import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.PushService;
import com.parse.SaveCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Utils {

    private static final String TAG = "PerkinsUtils";

    /**
     * Returns true only if a telephony service exists and, from SDK 5 up, the package manager
     * reports the telephony feature. A null package manager or any exception from the check gives
     * false.
     */
    public static boolean hasTelephony(Context mContext) {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);

        if (null == telephonyManager) {
            return false;
        } else {
            // Below SDK 5 the feature query is not consulted, so the service's presence alone
            // counts.
            if (Build.VERSION.SDK_INT < 5) {
                return true;
            } else {
                PackageManager pm = mContext.getPackageManager();
                if (null != pm) {
                    try {
                        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasAcceptedEula(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("FIRST_RUN",
                Context.MODE_PRIVATE);
        return prefs.getBoolean("EULA_ACCEPTED", false); // Default is no
    }

    /**
     * The cached userId is read first, so the derivation below runs only until a value has been
     * stored. Later calls return the same id even if the device settings change.
     */
    public static String getUserId() {
        PerkinsActivity activity = PerkinsActivity.getInstance();
        LocalStorage storage = new LocalStorage(activity, PerkinsActivity.PERKINS_STORAGE_KEY);
        String androidId = storage.getItem("userId");
        if (androidId == null) {

            // Get Android id
            androidId = Settings.Secure.getString(PerkinsActivity.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d(TAG, "Android id string = " + androidId);

            // Workaround for the known shared bad Android id
            if (androidId == null || androidId.equals("9774d56d682e549c")) {
                Log.d(TAG, "Constructing new id");
                TelephonyManager telMgr =
                        (TelephonyManager) PerkinsActivity.getInstance().getBaseContext().getSystemService(
                                Context.TELEPHONY_SERVICE);
                // Uses the telephony device id when the device has telephony, otherwise the build
                // serial.
                if (telMgr != null && hasTelephony(activity)) {
                    androidId = telMgr.getDeviceId();
                } else {
                    androidId = Build.SERIAL;
                }

                // If a Google account is attached to the device, hash its name into the final id,
                // so the account name itself is never stored.
                Account[] accounts = AccountManager.get(PerkinsActivity.getInstance()).getAccountsByType("com.google");
                try {
                    MessageDigest digester = MessageDigest.getInstance("SHA-256");
                    // The id bytes go in before the account name, and changing either input or
                    // their order changes every newly generated id, while ids already stored stay
                    // as they are.
                    digester.update(androidId.getBytes());
                    if (accounts.length > 0) {
                        digester.update(accounts[0].name.getBytes());
                    }
                    byte[] hash = digester.digest();
                    // The digest is stored as hex, so no byte of it is lost.
                    StringBuilder hex = new StringBuilder();
                    // %02x keeps leading zeros, so a 32-byte SHA-256 digest always becomes 64 hex
                    // characters, e.g. byte 0x0a is written as '0a' rather than 'a'.
                    for (byte b : hash) hex.append(String.format("%02x", b));
                    androidId = hex.toString();
                    Log.d(TAG, "Generated id " + androidId);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

            }

            // Whatever id was obtained is stored, so the next call returns it from storage without
            // touching the device settings.
            storage.setItem("userId", androidId);
        }

        return androidId;
    }

    // Assigns the favorites' push subscriptions to the user id, once.
    public static void upgrade(Activity activity) {
        final LocalStorage storage = new LocalStorage(activity, PerkinsActivity.PERKINS_STORAGE_KEY);

        // Any non-null value counts as done, and only a successful resetSubscriptions call writes
        // 'true' here.
        String version = storage.getItem("1.2_upgrade_complete");
        if (version != null) {
            Log.d(TAG, "Got value " + version + " for upgrade key");
            return;
        }

        // This is done as an async task because there is a lot of network stuff going on and we don't
        // want to lock up the UI
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Refresh each favorite's name and phone from parse.com by its numeric id.
                HashMap<Integer, Restaurant> favorites = Restaurant.getFavoriteLocations();
                Log.d(TAG, "Saving " + favorites.size() + " favorites to parse.com");
                List<String> channelNames = new ArrayList<String>(favorites.size());
                for (Map.Entry<Integer, Restaurant> entry : favorites.entrySet()) {
                    int id = entry.getKey();
                    Restaurant fav = entry.getValue();
                    ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Locations");
                    query.whereEqualTo("sdId", id);
                    try {
                        Log.d(TAG, "Running Locations query");
                        // getFirst blocks, which is why this runs in doInBackground. A
                        // ParseException here only skips the refresh, and the favorite's channel
                        // is still subscribed below.
                        ParseObject parseLocation = query.getFirst();
                        Log.d(TAG, "Finished Locations query");
                        String name = parseLocation.getString("LocationName");
                        String phone = parseLocation.getString("Phone");
                        // A record that lacks either field leaves the favorite as it is.
                        if (name != null && phone != null && (!name.equals(fav.LocationName) || !phone.equals(fav.Phone))) {
                            Log.d(TAG, "Updating " + fav.LocationName);
                            fav.LocationName = name;
                            fav.Phone = phone;
                        }

                    } catch (ParseException e) {
                        Log.e(TAG, "Error getting location " + id, e);
                    }

                    // Only non-blank channels are subscribed and sent to the cloud function; a
                    // missing or blank one is reported through RemoteLogger instead.
                    String channel = fav.getChannel();
                    if (channel != null && channel.trim().length() != 0) {
                        PushService.subscribe(PerkinsActivity.getInstance(), channel, PerkinsActivity.class);
                        channelNames.add(channel);
                    } else {
                        RemoteLogger.getInstance().log("No channel name found for location " + fav);
                    }
                }
                // Storing after the loop keeps the refreshed names and phones even if the cloud
                // call below fails.
                Restaurant.storeFavorites();

                // Next update the subscriptions to use the user id
                String[] channels = channelNames.toArray(new String[channelNames.size()]);
                Map<String, Object> cloudParams = new HashMap<String, Object>();
                cloudParams.put("endUserId", Utils.getUserId());
                cloudParams.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
                // Channels are sent as one string built by Arrays.toString, e.g. channels a and b
                // give '[a, b]', not as a list.
                cloudParams.put("channels", Arrays.toString(channels));
                Log.d(TAG, "Calling subscribeUser: " + cloudParams.toString());

                // With maxRetry 3 and tryCount 0 the function is tried at most four times, with
                // three waits of about 5 seconds, roughly 15 seconds in all, before giving up.
                int maxRetry = 3;
                int tryCount = 0;
                if (resetSubscriptions(cloudParams, maxRetry, tryCount)) {
                    storage.setItem("1.2_upgrade_complete", "true");
                }

                // In case we missed a notification while updating...
                try {
                    // Runs whether or not the subscription call succeeded.
                    PerkinsInboxActivity.setMessageCount();
                } catch (ParseException e) {
                    // Nothing useful... catch here so client code doesn't have to.
                }

                return null;
            }
        };
        task.execute();
    }

    // Calls the subscribeUser cloud function, retrying after 5 seconds up to maxRetry times.
    private static boolean resetSubscriptions(Map<String, Object> cloudParams, int maxRetry, int tryCount) {
        Log.d(TAG, "Calling cloud function");
        try {
            ParseCloud.callFunction("subscribeUser", cloudParams);
            Log.d(TAG, "Cloud function returned");
            return true;
        } catch (ParseException e) {
            // Each retry recurses with tryCount plus one, so the depth is bounded by maxRetry.
            if (tryCount < maxRetry) {
                Log.w(TAG, "Cloud function failed, waiting for retry: " + e.getMessage());
                try {
                    // An interrupt only cuts the wait short, and the retry still happens.
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    // Don't care
                }
                return resetSubscriptions(cloudParams, maxRetry, tryCount + 1);
            } else {
                Log.e(TAG, "Failed too many times, giving up", e);
                return false;
            }
        }

    }

    // Sets isRedeemable on messages that do not have the field yet.
    public static void update() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("InstallationMessage");
        // At most 1000 records are handled per call. Records saved here then have the field and
        // drop out of the query, so a later call picks up the rest.
        query.setLimit(1000);
        query.whereDoesNotExist("isRedeemable");
        query.findInBackground(new FindCallback() {
            @Override
            public void done(List list, ParseException e) {
                if (e == null) {
                    Iterator iterator = list.iterator();
                    while (iterator.hasNext()) {
                        ParseObject o = (ParseObject) iterator.next();
                        // Changes stay local until saveAllInBackground below writes the whole list
                        // in one background call; its callback only logs.
                        o.put("isRedeemable", true);
                    }

                    ParseObject.saveAllInBackground(list, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.d(TAG, "Save success");
                            } else {
                                Log.e(TAG, "Save error", e);
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "Query error", e);
                }
            }
        });
    }

    /**
     * Filled from the first context passed to isNetworkConnected and reused on every later call.
     */
    static private ConnectivityManager connManager = null;

    public static boolean isNetworkConnected(Context context) {

        if (connManager == null) {
            connManager = (ConnectivityManager) context.
                    getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // No active network gives null, which counts as not connected.
        NetworkInfo mNetworkInfo = connManager.getActiveNetworkInfo();
        PerkinsActivity.logThis("CheckedForNetwork: " + (mNetworkInfo != null && mNetworkInfo.isConnected()));
        return mNetworkInfo != null && mNetworkInfo.isConnected();
    }
}
