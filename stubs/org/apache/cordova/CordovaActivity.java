// Stand-in for Apache Cordova 3.x's CordovaActivity (only 10.x and later are served, with another API):
// init() makes appView a CordovaWebView and shows it; loadUrl loads a page into it.
package org.apache.cordova;

import android.app.Activity;

public class CordovaActivity extends Activity {
    protected CordovaWebView appView;

    public void init() {
        appView = new CordovaWebView(this);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }
}
