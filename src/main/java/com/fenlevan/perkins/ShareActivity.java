/*
 * Shows a share screen for the location currently selected in whichever tab hosts it, and offers
 * email, Twitter and Facebook sharing of a fixed message from resources. The location is looked up
 * again on each resume and its name labels an analytics event sent by each share action. Analytics
 * tracking starts and stops with the activity's onStart and onStop.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class ShareActivity extends Activity {
    /**
     * Set in onResume and read by every share handler as the event label, so handlers rely on
     * onResume having run.
     */
    private Restaurant loc;
    private String shareMsg;
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share text is read once here and reused by all three share actions.
        shareMsg = getResources().getString(R.string.share_message);
        setContentView(R.layout.activity_share);
        
        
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
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Looked up on every resume, so returning after a different selection shows the new
    	// location.
    	this.loc = Restaurant.getRestaurants().get(getLocationId());
    	
    	TextView locTitle = (TextView)findViewById(R.id.share_location_title);
    	
    	locTitle.setText(this.loc.LocationName);
    }
    
    /**
     * The parent is the tab host: a MyPerkinsTabActivity parent gives its own selection, and any
     * other parent falls back to LocationTabActivity's.
     */
    private int getLocationId() {
    	Activity parent = getParent();
    	
    	if (parent instanceof MyPerkinsTabActivity) {
    		return MyPerkinsTabActivity.selectedLocId;
    	}
    	
    	return LocationTabActivity.selectedLocId;
    }

    /**
     * Casts the parent, so this screen must be hosted by a PerkinsTabActivity.
     */
    public void onBackBtnClick(View v) {
    	((PerkinsTabActivity)getParent()).goBack();
	}
    
    /**
     * Opens a chooser for a plain-text send; the analytics event is sent only if startActivity did
     * not throw, and a missing email app shows a toast instead.
     */
    public void onEmailBtnClick(View v) {
    	
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
		i.putExtra(Intent.EXTRA_TEXT, shareMsg);
		
		try {
		    startActivity(Intent.createChooser(i, "Share via Email"));
		    EasyTracker.getInstance(this).send(MapBuilder
		            .createEvent("PerkinsLocation",     // Event category (required)
		                         "EmailShare",  // Event action (required)
		                         loc.LocationName,   // Event label
		                         null)            // Event value
		            .build()
		        );
		}
		catch(ActivityNotFoundException ex) {
		    Toast.makeText(ShareActivity.this, 
		      "There are no email clients installed", Toast.LENGTH_LONG).show();
		}
	}

    public void onTwitterBtnClick(View v) {
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	
    	// The message is URL-encoded so it can sit in the status query parameter of the web URL
    	// built below.
    	String tweet = Uri.encode(shareMsg);
    	
    	i.setData(Uri.parse("http://twitter.com/home?status=" + tweet));
    	
    	try {
		    startActivity(Intent.createChooser(i, "Share via Twitter"));
		    EasyTracker.getInstance(this).send(MapBuilder
		            .createEvent("PerkinsLocation",     // Event category (required)
		                         "TwitterShare",  // Event action (required)
		                         loc.LocationName,   // Event label
		                         null)            // Event value
		            .build()
		        );
		}
    	catch (ActivityNotFoundException ex) {
    		// Unlike the email path, a missing handler here is only logged and the user sees
    		// nothing.
    		Log.e("PerkinsShareActivity", "Share error", ex);
    	}
	}
    
    
    public void onFacebookBtnClick(View v) {
    	// Authorizes first, then opens the feed dialog on the parent activity with the fixed link,
    	// caption, name and picture.
    	FacebookHelpers.Authorize(this);
    	
    	Bundle parameters = new Bundle();
    	parameters.putString("description", shareMsg);
    	parameters.putString("link", 	"http://www.restaurant-site.example/");
        parameters.putString("caption", "Install the new Perkins app for digital coupons!");
    	parameters.putString("name", 	"Perkins Restaurant & Bakery");
    	parameters.putString("picture", "http://media.example/img/app_icon.png");

        // Every listener method is empty, so the dialog's result is ignored and the event below is
        // sent whether or not the post happens.
        FacebookHelpers.getInstance().dialog(getParent(), "feed", parameters, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {

			}

			@Override
			public void onFacebookError(FacebookError e) {

			}

			@Override
			public void onError(DialogError e) {

			}

			@Override
			public void onCancel() {

			}
        });
    	
    	EasyTracker.getInstance(this).send(MapBuilder
	            .createEvent("PerkinsLocation",     // Event category (required)
	                         "FacebookShare",  // Event action (required)
	                         loc.LocationName,   // Event label
	                         null)            // Event value
	            .build()
	        );
		
	}
}
