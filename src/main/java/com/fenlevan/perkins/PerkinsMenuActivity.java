package com.fenlevan.perkins;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashSet;
import java.util.Set;

public class PerkinsMenuActivity extends FtwWebViewActivity {
	
	/**
	 * URL prefixes that the menu web view will not navigate to.
	 */
	private static Set<String> blockedLinks = new HashSet<String>();
	static {
		blockedLinks.add("http://www.diner-site.example/mobile/locations.php");
		blockedLinks.add("http://www.diner-site.example/mobile/special.php");
		blockedLinks.add("http://members.mail-site.example/members/UpdateProfile.aspx");
		blockedLinks.add("http://www.kids-club.example/");
		blockedLinks.add("http://www.diner-site.example/mobile/index.php");
		// Matched as a prefix, so every URL starting with this also gets blocked.
		blockedLinks.add("http://www.diner-site.example/?fs");
		blockedLinks.add("http://www.diner-site.example/mobile/privacy.php");
		blockedLinks.add("http://www.diner-site.example/mobile/terms.php");
		blockedLinks.add("http://www.facebook.com");
		blockedLinks.add("http://twitter.com");
	}
	
	 /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        setContentView(R.layout.website);
        TextView title = (TextView)findViewById(R.id.pageTitle);
        title.setText("Menu");
        System.gc();
        
        WebView wv = (WebView) this.findViewById(R.id.ftwi_webview);
        setUpWebView(wv);
        
        wv.setWebViewClient(new MyWebViewClient());
        
        try {
         	String url = "http://www.diner-site.example/mobile/menu.php";
         	wv.loadUrl(url);
         } catch (Exception e) {
              Toast.makeText(getApplicationContext(), "Error " + e.getMessage(), Toast.LENGTH_SHORT).show();
         }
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
     * Keeps the web view from following any of the blocked links
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Returning true cancels the navigation. Any URL that starts with a listed prefix is
         * ignored and the page stays put.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	boolean blocked = false;
	        	for (String knownUrl : blockedLinks) {
	        		if (url.startsWith(knownUrl)) {
	        			blocked = true;
	        			break;
	        		}
	        	}
	        	return blocked;
        }
    }
}
