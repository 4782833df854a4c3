// Stand-in for Apache Cordova 3.x's CordovaWebView: a WebView with JavaScript on, which the
// handle* calls pause, resume and destroy.
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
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
