/*
 * Filters every known restaurant by LocationTabActivity.searchTerm and shows the matches sorted by
 * name. The filter runs again on each resume. restaurantAdapter is shared with the favourites
 * list, so both lists show the same two-line rows. A tap records the restaurant's id in
 * LocationTabActivity.selectedLocId and asks the parent tab to open the location screen.
 */
package com.fenlevan.perkins;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The offline search: the restaurants whose name, address, city, state or zip hold the search term.
 */
public class SearchResultActivity extends ListActivity {
	private List<Restaurant> results = new ArrayList<Restaurant>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_list);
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

	/**
	 * The tab reuses this activity for each search, so the term is read on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The term and each restaurant's text are both lower-cased with the US locale, so matching
		// ignores case. An empty term matches every restaurant, because contains("") is true.
		String term = LocationTabActivity.searchTerm.toLowerCase(Locale.US);
		results = new ArrayList<Restaurant>();
		for (Restaurant r : Restaurant.getRestaurants().values()) {
			// The fields are joined with newlines, so a term cannot match across a field boundary:
			// "oakpark" does not match a name ending in "Oak" followed by a city starting with
			// "Park".
			String text = r.LocationName + "\n" + r.Address + "\n" + r.City + "\n" + r.State + "\n" + r.Zip;
			if (text.toLowerCase(Locale.US).contains(term)) {
				results.add(r);
			}
		}
		((TextView) findViewById(android.R.id.empty)).setText("No locations match \"" + LocationTabActivity.searchTerm + "\".");
		setListAdapter(restaurantAdapter(this, results));
	}

	/**
	 * Sorts the restaurants by name and shows each with its name and address.
	 */
	static ListAdapter restaurantAdapter(Context context, List<Restaurant> restaurants) {
		// Sorts the caller's list in place and ignores case, so "bay" and "Bay" compare equal.
		// Afterwards the results and favorites lists are in display order, and a list position
		// indexes them directly.
		Collections.sort(restaurants, new Comparator<Restaurant>() {
			@Override
			public int compare(Restaurant a, Restaurant b) {
				return a.LocationName.compareToIgnoreCase(b.LocationName);
			}
		});
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Restaurant r : restaurants) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", r.LocationName);
			// The second line is address, city, state and zip, with commas between the first
			// three.
			row.put("address", r.Address + ", " + r.City + ", " + r.State + " " + r.Zip);
			rows.add(row);
		}
		return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "address" }, new int[] { android.R.id.text1, android.R.id.text2 });
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The restaurant at the tapped position is fetched again by its LocationName, and its
		// PerkinsLocationId is what the location screen is given.
		Restaurant r = Restaurant.getRestaurant(results.get(position).LocationName);
		LocationTabActivity.selectedLocId = r.PerkinsLocationId;
		((LocationTabActivity) getParent()).startSubActivity("location", LocationActivity.class);
	}

	public void onBackBtnClick(View v) {
		((PerkinsTabActivity) getParent()).goBack();
	}
}
