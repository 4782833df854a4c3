/*
 * Splash screen that seeds the location database from the bundled locations.json on a background
 * thread, only when the database holds no locations yet. Whether or not seeding works, the thread
 * then opens the EULA screen if it has not been accepted, or the main activity otherwise, and
 * finishes this one.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fenlevan.perkins.utils.Utils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartScreenActivity extends Activity {
    protected Thread splashThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);
		
		final StartScreenActivity activity = this;
        splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    synchronized(this) {
                        // The whole asset is read into one buffer sized by available() and decoded
                        // as UTF-8 before parsing.
                        InputStream is = getAssets().open("locations.json");
                        int size = is.available();
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        JSONObject jsonObj = new JSONObject(new String(buffer, "UTF-8"));

                        LocationsDatabase locationsDb = LocationsDatabase.getInstance(activity.getApplicationContext());
                        Object[] locs = locationsDb.getLocations().keySet().toArray();

                        // Seeding only an empty database leaves locations already imported by a
                        // sync in place.
                        if (locs.length == 0) {
                            JSONArray locations = jsonObj.getJSONArray("perkinsLocations");

                            locationsDb.ImportFromJSON(locations);
                        }
                    }
                } catch (Exception ex) {
                    Log.e("PerkinsActivity", "Exception: " + ex.getLocalizedMessage());
                } finally {

                    // Runs in finally, so a missing asset or bad JSON still moves on to the next
                    // screen.
                    Intent i = new Intent();

                    if (!Utils.hasAcceptedEula(activity)) {
                        Log.d("PerkinsActivity", "showing eula");
                        i.setClass(activity, EulaActivity.class);
                    } else {
	                    i.setClass(activity, PerkinsActivity.class);
                    }

                    startActivity(i);

                    finish();
                }
            }
        };
        
		// Shown before the thread starts, so the message covers the loading time.
		Toast.makeText(activity, "Loading Please Wait... \nA Sample Studio App.",
	                Toast.LENGTH_LONG).show();

        splashThread.start();

	}
	
	
}
