// Stand-in for Google Maps v1's MyLocationOverlay: takes real fixes from LocationManager between
// enableMyLocation and disableMyLocation and draws the last one.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> onFirstFix = new ArrayList<Runnable>();
    private volatile Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
    }

    public boolean enableMyLocation() {
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
        }
        return !providers.isEmpty();
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    public GeoPoint getMyLocation() {
        Location fix = lastFix;
        return fix == null ? null : new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
    }

    /** Runs the runnable now when there is a fix, otherwise on the first one. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (lastFix != null) {
            runnable.run();
            return true;
        }
        onFirstFix.add(runnable);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastFix = location;
        for (Runnable r : onFirstFix) r.run();
        onFirstFix.clear();
        mapView.postInvalidate();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = lastFix;
        if (fix != null) drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
    }

    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Point pt = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF2060E0);
        // A fixed 8-pixel dot with no accuracy circle, where Google Maps v1 also draws the fix's
        // accuracy around the dot.
        canvas.drawCircle(pt.x, pt.y, 8, paint);
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        GeoPoint me = getMyLocation();
        if (me == null) return false;
        Point tap = mapView.getProjection().toPixels(p, null);
        Point pt = mapView.getProjection().toPixels(me, null);
        return Math.hypot(tap.x - pt.x, tap.y - pt.y) < 16 && dispatchTap();
    }

    protected boolean dispatchTap() {
        return false;
    }
}
