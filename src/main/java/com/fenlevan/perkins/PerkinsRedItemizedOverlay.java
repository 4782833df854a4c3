package com.fenlevan.perkins;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Red map marker for the one restaurant a location screen shows; it has no balloons.
 */
public class PerkinsRedItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public PerkinsRedItemizedOverlay(Drawable defaultMarker) {
		// Anchors the marker at its bottom centre, so the pin's tip sits on the point.
		super(boundCenterBottom(defaultMarker));
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		// populate must follow each change so the overlay reads size and createItem again.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
