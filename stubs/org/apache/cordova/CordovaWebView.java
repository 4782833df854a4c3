// Stand-in for Apache Cordova 3.x's CordovaWebView: a WebView with JavaScript on, which the
// handle* calls pause, resume and destroy.
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
    public CordovaWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public CordovaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /** Nothing to restore on a first start, as the platform's WebView does. */
    @Override
    public WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }

    public void handlePause(boolean keepRunning) {
        onPause();
    }

    public void handleResume(boolean keepRunning, boolean activityResultKeepRunning) {
        onResume();
    }

    public void handleDestroy() {
        destroy();
    }
}
