/*
 * Hosts the locations tab, opening the map first; its static fields carry the search term and
 * selected id between screens.
 */
package com.fenlevan.perkins;

import android.os.Bundle;

public class LocationTabActivity extends PerkinsTabActivity
{
	public static boolean fromSearch;
	public static String searchTerm;
	public static int selectedLocId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startSubActivity("locationMap", LocationMapActivity.class);
	}
}
