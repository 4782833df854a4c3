/*
 * Draws the device location on a MapView as a bitmap centred on the projected point, shows a short
 * toast when the marker is tapped, and logs each location update after passing it to the base
 * overlay.
 */
package com.fenlevan.perkins;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

public class CurrentLocationOverlay extends MyLocationOverlay {

	private MapView mMapView;
	private Bitmap marker;
	/**
	 * Reused on every draw so no Point is allocated per frame; toPixels writes the projected
	 * coordinates into it.
	 */
	private Point currentPoint = new Point();

	public CurrentLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		mMapView = mapView;

		Resources resources = context.getResources();
		marker = BitmapFactory.decodeResource(resources, R.drawable.blue_dot);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView,
	        Location lastFix, GeoPoint myLocation, long when) {

	    mapView.getProjection().toPixels(myLocation, currentPoint);

	    // Subtracting half the bitmap size centres the image on the location: a 20x20 dot at pixel
	    // (100,50) is drawn from (90,40).
	    canvas.drawBitmap(marker,
	            currentPoint.x - marker.getWidth() / 2,
	            currentPoint.y - marker.getHeight() / 2,
	            null);
	}


	@Override
	protected boolean dispatchTap() {
		Toast.makeText(mMapView.getContext(), "Current Location",
				Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Passes the new location on to the overlay and logs the update.
	 */
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		Log.d("CurrentLocationOverlay", "onLocationChanged called");
	}
}
