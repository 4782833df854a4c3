/*
 * Shows the e-club sign-up page in a portrait-only web view. It reuses the shared website layout
 * with its own title and the common settings from setUpWebView, and analytics follow the
 * activity's start and stop.
 */
package com.fenlevan.perkins;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The e-club sign-up page, shown as the menu is.
 */
public class EclubActivity extends FtwWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.website);
		TextView title = (TextView) findViewById(R.id.pageTitle);
		title.setText("eClub");

		WebView wv = (WebView) findViewById(R.id.ftwi_webview);
		setUpWebView(wv);
		// The client is set after setUpWebView, so pages opened from the sign-up form load in this
		// view rather than in a browser.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl("http://www.diner-site.example/mobile/eclub.php");
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
