// Stand-in for the map tap library's TapControlledMapView (not served): a MapView that tells its
// OnSingleTapListener of a single tap that no overlay took.
package com.readystatesoftware.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

public class TapControlledMapView extends MapView {
    private OnSingleTapListener singleTapListener;

    public TapControlledMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = listener;
    }

    @Override
    protected boolean onTap(MotionEvent e) {
        return super.onTap(e) || (singleTapListener != null && singleTapListener.onSingleTap(e));
    }
}
