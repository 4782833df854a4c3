package com.fenlevan.perkins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Base of the screens that show a mobile web site in a web view.
 */
public class FtwWebViewActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	protected void setUpWebView(WebView wv) {
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// With overview mode, a page is laid out at its own viewport width and first shown zoomed
		// out to fit.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
	}
}
