/*
 * Shows a driving route in a web view. On each resume it asks the parent tab for the chosen
 * restaurant and the current position, builds a maps query from both, and loads it. The back
 * button hands control back to that tab.
 */
package com.fenlevan.perkins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;

/**
 * Driving directions from the current fix to the restaurant the location screen shows.
 */
public class DirectionsActivity extends Activity {
	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directions);
		mWebView = (WebView) findViewById(R.id.directionsWebView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps the route page's links and redirects inside this web view
		// instead of passing them to a browser.
		mWebView.setWebViewClient(new WebViewClient());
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

	/**
	 * The tab reuses this activity, so the route is loaded on each resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// The activity must be hosted by a PerkinsTabActivity, because both ends of the route come
		// from it.
		PerkinsTabActivity tab = (PerkinsTabActivity) getParent();
		Restaurant loc = tab.getLocation();
		GeoPoint from = tab.getCurrentLocation();
		// GeoPoint stores microdegrees, so dividing by 1E6 gives decimal degrees: 44980000 becomes
		// 44.98. The restaurant's coordinates are used as stored.
		mWebView.loadUrl("http://maps.google.com/maps?saddr=" + from.getLatitudeE6() / 1E6 + "," + from.getLongitudeE6() / 1E6
				+ "&daddr=" + loc.Latitude + "," + loc.Longitude + "&dirflg=d");
	}

	public void onBackBtnClick(View v) {
		((PerkinsTabActivity) getParent()).goBack();
	}
}
