// Stand-in for Google Maps v1's Projection: a plain linear one, 256 pixels for the world at zoom 0,
// centred on the map's centre.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
    private final GeoPoint center;
    private final double pixelsPerE6;
    private final int width, height;

    Projection(GeoPoint center, int zoom, int width, int height) {
        this.center = center;
        this.pixelsPerE6 = 256 * Math.pow(2, zoom) / 360E6;
        this.width = width;
        this.height = height;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) out = new Point();
        out.x = (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * pixelsPerE6) + width / 2;
        out.y = (int) Math.round((center.getLatitudeE6() - in.getLatitudeE6()) * pixelsPerE6) + height / 2;
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        return new GeoPoint((int) (center.getLatitudeE6() - (y - height / 2) / pixelsPerE6),
                (int) (center.getLongitudeE6() + (x - width / 2) / pixelsPerE6));
    }
}
