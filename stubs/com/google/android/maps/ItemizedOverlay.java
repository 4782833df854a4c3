// Stand-in for Google Maps v1's ItemizedOverlay: items drawn with one marker; a tap on a marker
// calls onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private volatile List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        marker.setBounds(-w / 2, -marker.getIntrinsicHeight(), w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        List<Item> built = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            built.add(createItem(i));
        }
        items = built;
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // The shadow flag is ignored, so each marker is drawn once per call; Google Maps v1 also
        // draws a skewed, darkened copy of each marker on the shadow pass.
        Point pt = new Point();
        for (Item item : items) {
            mapView.getProjection().toPixels(item.getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            defaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        List<Item> current = items;
        for (int i = current.size() - 1; i >= 0; i--) {
            Point pt = mapView.getProjection().toPixels(current.get(i).getPoint(), null);
            Rect bounds = defaultMarker.copyBounds();
            bounds.offset(pt.x, pt.y);
            if (bounds.contains(tap.x, tap.y)) return onTap(i);
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
