/*
 * Shows a Cordova web page as the home screen and turns taps in that page into native navigation.
 * The activity registers itself with the page as "AndroidObj", so page script calls clicked with a
 * button index. clicked moves to the UI thread and dispatches to the same click handlers that
 * layout views can call. The tab handlers assume the activity runs inside a PerkinsActivity parent
 * and switch that parent's TabHost. The other handlers start an activity or open a web page in the
 * browser.
 */
package com.fenlevan.perkins;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TabHost;

import com.google.analytics.tracking.android.EasyTracker;

import org.apache.cordova.CordovaActivity;

public class MainMenuActivity extends CordovaActivity
{		
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		super.init();
		// Registered before loadUrl so the page's scripts find AndroidObj when they run.
		appView.addJavascriptInterface(this, "AndroidObj");
		super.loadUrl("file:///android_asset/www/homeScreen.html");		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so the analytics session covers the time the activity
		// is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	public void onLocationsClick(View v) {

		// Requires the parent to be a PerkinsActivity; any other parent makes this cast throw.
		PerkinsActivity tabActivity = (PerkinsActivity) getParent();

		TabHost th = tabActivity.mTabHost;
		th.setCurrentTab(1);  // Locations Tab 
	}
	
	public void onCouponsClick(View v) {
		PerkinsActivity tabActivity = (PerkinsActivity) getParent();

		TabHost th = tabActivity.mTabHost;
		th.setCurrentTab(2);  // Coupons Tab 
	}
	
	public void onMenuClick(View v) {
		Intent menu = new Intent(this,PerkinsMenuActivity.class);
		startActivity(menu);
	}
	
	public void onMyPerkinsClick(View v) {
		PerkinsActivity tabActivity = (PerkinsActivity) getParent();
		
		TabHost th = tabActivity.mTabHost;
		th.setCurrentTab(3);// My Perkins tab		
	}
	
	public void onEclubClicked(View v){
		Intent intent = new Intent(this, EclubActivity.class);
		startActivity(intent);
	}
	
	public void onRedShedClicked(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio-site.example"));
		startActivity(browserIntent);		
	}
	
	@JavascriptInterface
	public void clicked(final int indexClicked) {
		Log.d("MainMenuActivity", "MenuButton Clicked: " + indexClicked);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (indexClicked) {
				case 0:
					// appView only fills the View parameter; the handlers never read it.
					onLocationsClick(appView);
					break;
				case 1:
					onCouponsClick(appView);
					break;
				case 2:
					onMenuClick(appView);
					break;
				case 3:
					onMyPerkinsClick(appView);
					break;					
				case 4:
					onEclubClicked(appView);
					break;
				case 5:
					onRedShedClicked(appView);
					break;
				}
			}
		});		
	}	
}
