/*
 * Turns a free-text address into a latitude/longitude pair by calling a geocoding web service
 * whose base URL comes from the string resource geocoder_url, and reports whether location
 * providers are enabled. The callback form of getLocationFromName runs the blocking overload
 * through AsynchronousTask. It hands the result or error to a LocationCallback on the UI thread.
 * On the blocking path the address is URL-encoded, get fetches and parses the JSON results array
 * into Address objects, and getSingle keeps the first. Both paths read the activity and its
 * resources from PerkinsActivity.getInstance(), so that instance must exist before they are
 * called.
 */
package com.fenlevan.perkins.utils;

import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.util.Log;

import com.fenlevan.perkins.PerkinsActivity;
import com.fenlevan.perkins.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtils {

    private static final String TAG = "PerkinsLocationUtils";

    /**
     * complete receives the stored exception, or null on success. It also receives either a
     * two-element {latitude, longitude} array or null when nothing was found or the call failed.
     */
    public interface LocationCallback {
        public void complete(Exception error, double[] location);
    }

    public static void getLocationFromName(final String address, final LocationCallback callback) {
        Log.d(TAG, "getLocationFromName");
        AsynchronousTask<String, double[]> task = new AsynchronousTask<String, double[]>() {
            @Override
            public double[] execute(String... params) throws IOException, JSONException {
                String address = params[0];
                return getLocationFromName(address);
            }

            @Override
            public void afterExecute(double[] result) {
                callback.complete(getError(), result);
            }
        };

        // The shared activity supplies the UI thread for the callback, and the address arrives in
        // execute as params[0].
        task.run(PerkinsActivity.getInstance(), address);
    }

    /**
     * Blocks on network I/O, so it must run off the UI thread. It returns null when no entry
     * parses, e.g. an empty results array makes getSingle return null.
     */
    public static double[] getLocationFromName(String address) throws IOException, JSONException {
        Log.d(TAG, "Querying for location " + address);
        Address addr = getSingle("address=" + URLEncoder.encode(address, "UTF-8"));
        return addr == null ? null : new double[]{addr.getLatitude(), addr.getLongitude()};
    }

    private static Address getSingle(String query) throws IOException, JSONException {
        List<Address> addresses = get(query, 1);
        // An empty list yields null, including when every entry failed to parse.
        return addresses.size() == 0 ? null : addresses.get(0);
    }

    private static List<Address> get(String query, int maxResults) throws IOException, JSONException {
        // The query already carries its 'address=' key and encoded value, and '&sensor=true' is
        // appended as a further parameter.
        final String url = PerkinsActivity.getInstance().getResources().getString(R.string.geocoder_url) + query + "&sensor=true";
        Log.d(TAG, "Location search url: " + url);

        HttpResponse hr;
        List<Address> results = new ArrayList<Address>();

        String response = "";
        HttpClient client = new DefaultHttpClient();
        // Only ClientProtocolException is wrapped as unchecked; any other IOException from execute
        // propagates to the caller as declared.
        try {
            hr = client.execute(new HttpGet(url));
        } catch (ClientProtocolException e) {
            Log.e(TAG, "Error in location search", e);
            throw new RuntimeException(e);
        }

        Log.d(TAG, "Completed HTTP call");

        HttpEntity entity = hr.getEntity();

        BufferedReader br = new BufferedReader(
                new InputStreamReader(entity.getContent()));

        String buff;
        // Lines are joined without separators, which JSON parsing does not need.
        while ((buff = br.readLine()) != null) {
            response += buff;
        }
        br.close();
        // A new client is made per call, and shutting down its connection manager releases its
        // connections once the body has been read.
        client.getConnectionManager().shutdown();

        Log.d(TAG, "Successfully read response");

        JSONObject jsonObject = new JSONObject(response);
        // A response without a 'results' array throws JSONException out of get, unlike a bad
        // single entry, which the loop below skips.
        JSONArray responseArray = jsonObject.getJSONArray("results");
        Log.d(TAG, responseArray.length() + " result(s)");

        // The limit counts entries examined, not entries kept. With maxResults 1 and a first entry
        // that fails to parse, the list comes back empty even if later entries are valid.
        for (int i = 0; i < responseArray.length() && i < maxResults; i++) {
            Address addy = new Address(Locale.getDefault());
            try {
                JSONObject jsobj = responseArray.getJSONObject(i);
                JSONArray components = jsobj.getJSONArray("address_components");

                String streetNum = find(components, "street_number");
                String street = find(components, "route");
                addy.setAddressLine(0, new StringBuilder().append(streetNum).append(" ").append(street).toString()); // Should be a join, but ok
                addy.setLocality(find(components, "locality"));
                addy.setAdminArea(find(components, "administrative_area_level_1"));
                addy.setCountryCode(find(components, "country"));
                addy.setPostalCode(find(components, "postal_code"));

                JSONObject geo = jsobj.getJSONObject("geometry");
                JSONObject loc = geo.getJSONObject("location");
                double lat = loc.getDouble("lat");
                double lng = loc.getDouble("lng");
                addy.setLatitude(lat);
                addy.setLongitude(lng);
            } catch (JSONException e) {
                Log.d(TAG, "Error parsing location search results", e);
                continue;
            }
            results.add(addy);
        }
        Log.d(TAG, "Returning " + results.size() + " results");
        return results;
    }

    /**
     * Scans components in order and returns the short_name of the first one whose types list
     * contains type, or null when none matches. A component without 'types' or 'short_name' throws
     * JSONException, which makes the caller skip that whole entry.
     */
    private static String find(JSONArray array, String type) throws JSONException {
        for (int j = 0; j < array.length(); j++) {
            JSONObject o = array.getJSONObject(j);
            JSONArray types = o.getJSONArray("types");
            for (int x = 0; x < types.length(); x++) {
                String typeStr = types.getString(x);
                if (typeStr.equals(type)) return o.getString("short_name");
            }
        }
        return null;
    }

    /**
     * Returns the LocationManager only when the GPS or the network provider is enabled and null
     * otherwise, so callers must check for null before using it.
     */
    public static LocationManager getLocationService(Context context) {
        Log.d("PerkinsActivity.LocationRelated", "GetLocationService called");

        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean locationProvidersAvailable = false;
        if (service.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationProvidersAvailable = true;
        } else if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationProvidersAvailable = true;
        }

        if (!locationProvidersAvailable) service = null;

        return service;
    }

}
