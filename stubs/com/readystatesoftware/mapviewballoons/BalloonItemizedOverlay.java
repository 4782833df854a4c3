// Stand-in for the map balloons library (not served): a tapped item's title and snippet show in a
// balloon above its marker; a tap on the balloon calls onBalloonTap.
package com.readystatesoftware.mapviewballoons;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Unlike the library, whose balloon is a layout with separate title and snippet, a close box and a
 * disclosure image, this stub shows one plain TextView.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private TextView balloon;
    private int bottomOffset;
    private boolean showDisclosure;
    private boolean snapToCenter = true;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public void setBalloonBottomOffset(int pixels) {
        bottomOffset = pixels;
    }

    /** The stand-in's balloon has no close box: a tap elsewhere on the map hides it. */
    public void setShowClose(boolean showClose) {
    }

    public void setShowDisclosure(boolean showDisclosure) {
        this.showDisclosure = showDisclosure;
    }

    public void setSnapToCenter(boolean snapToCenter) {
        this.snapToCenter = snapToCenter;
    }

    @Override
    protected final boolean onTap(final int index) {
        final Item item = getItem(index);
        if (snapToCenter) mapView.getController().animateTo(item.getPoint());
        hideAllBalloons();
        balloon = new TextView(mapView.getContext());
        balloon.setText(item.getTitle() + "\n" + item.getSnippet() + (showDisclosure ? "  >" : ""));
        balloon.setTextColor(Color.BLACK);
        balloon.setBackgroundColor(Color.WHITE);
        balloon.setPadding(12, 8, 12, 8);
        balloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        balloon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point pt = mapView.getProjection().toPixels(item.getPoint(), null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        // Pinned at screen pixels found once, so it stays put when the map pans, unlike the
        // library's map-anchored balloon.
        lp.leftMargin = Math.max(0, pt.x - balloon.getMeasuredWidth() / 2);
        lp.topMargin = Math.max(0, pt.y - bottomOffset - balloon.getMeasuredHeight());
        mapView.addView(balloon, lp);
        return true;
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    public void hideAllBalloons() {
        if (balloon != null) {
            mapView.removeView(balloon);
            balloon = null;
        }
    }
}
