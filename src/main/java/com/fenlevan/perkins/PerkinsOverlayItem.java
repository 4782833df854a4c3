package com.fenlevan.perkins;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Map item that also carries the restaurant location id.
 */
public class PerkinsOverlayItem extends OverlayItem {

	private int id;
	public PerkinsOverlayItem(GeoPoint point, String title, String snippet, int locationId) {
		super(point, title, snippet);
		id = locationId;
	}
	
	public int getId() {
		return id;
	}

}
