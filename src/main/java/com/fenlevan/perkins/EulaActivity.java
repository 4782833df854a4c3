/*
 * Shows the licence page from bundled assets and, until it has been accepted, accept and decline
 * buttons. Accepting, whether from the button or from page JavaScript through AndroidObj, stores
 * EULA_ACCEPTED in the FIRST_RUN preferences and starts PerkinsActivity. On resume, when
 * Utils.hasAcceptedEula reports true, the screen finishes itself unless it was opened with
 * REDISPLAY_EULA, so it can be reopened just for reading.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenlevan.perkins.utils.Utils;

public class EulaActivity extends Activity {
	public static final String REDISPLAY_EULA = "redisplay_eula";
	
	// Called when the activity is first created.
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        WebView eulaWebView = (WebView) findViewById(R.id.eulaWebView);
        eulaWebView.addJavascriptInterface(this, "AndroidObj");        
        eulaWebView.loadUrl("file:///android_asset/www/eula.html");
        
        View btnAccept = findViewById(R.id.btnAccept);
        View btnDecline = findViewById(R.id.btnDecline);
        // A reader who has already accepted sees the page without the buttons.
        if (Utils.hasAcceptedEula(this)) {
    		btnAccept.setVisibility(View.GONE);        	
    		btnDecline.setVisibility(View.GONE);        	
        }
        else {
        	btnAccept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					acceptEula();
				}
			});
        	
        	btnDecline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining only closes the screen and stores nothing.
					finish();
				}
			});
        }
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if (Utils.hasAcceptedEula(this)) {
    		boolean redisplayEula = getIntent().getBooleanExtra(REDISPLAY_EULA, false);
    		if (!redisplayEula) {
    			finish();
    		}
    	}    	
    }

	// This will be called when accepting Eula
	@JavascriptInterface
	public void acceptEula() {
		SharedPreferences settings = getSharedPreferences("FIRST_RUN", MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("EULA_ACCEPTED", true);
	    // commit writes synchronously, so the flag is saved before PerkinsActivity starts.
	    editor.commit();	    
	    
	    Intent i = new Intent();
	    i.setClass(this, PerkinsActivity.class);
	    startActivity(i);
	};
}
