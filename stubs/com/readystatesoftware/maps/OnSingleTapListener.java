// Stand-in for the map tap library's listener (not served): told of a single tap that no overlay took.
package com.readystatesoftware.maps;

import android.view.MotionEvent;

public interface OnSingleTapListener {
    boolean onSingleTap(MotionEvent e);
}
