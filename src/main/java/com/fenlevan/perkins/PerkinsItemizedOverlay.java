package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * Map markers for restaurant locations; tapping a balloon opens that location.
 */
public class PerkinsItemizedOverlay extends BalloonItemizedOverlay<PerkinsOverlayItem> {

	private ArrayList<PerkinsOverlayItem> mOverlays = new ArrayList<PerkinsOverlayItem>();
	private Context mContext;
	
	public PerkinsItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker), mapView);
		mContext = mapView.getContext();
		
		// Raises the balloon 47 pixels so it sits above the marker image.
		setBalloonBottomOffset(47);
		
		// The overlay needs populate() after any change to its items, including an empty start.
		populate();
	}
	
	public void addOverlay(PerkinsOverlayItem overlay) {
	    mOverlays.add(overlay);
	    populate();
	}
	
	@Override
	protected PerkinsOverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	
	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	public boolean onBalloonTap(int index, PerkinsOverlayItem item) {
		
		// The selected id is handed over through a static field before the sub-activity starts, so
		// it must be set first.
		LocationTabActivity.selectedLocId = item.getId();
		((LocationTabActivity)((Activity)mContext).getParent()).startSubActivity("location", LocationActivity.class);
				
		return true;
	}


}
