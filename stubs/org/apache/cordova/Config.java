// Stand-in for Apache Cordova 3.x's Config, which reads config.xml; this app ships none, so
// there is nothing to read.
package org.apache.cordova;

import android.app.Activity;

public class Config {
    public static void init(Activity action) {
    }
}
