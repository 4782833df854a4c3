/*
 * Keeps one process-wide Facebook client and offers static login and logout helpers. Authorize
 * first restores a saved access token and expiry from the app's private preferences. Only if the
 * session is still not valid does it open the authorization dialog on the activity's parent,
 * asking for no extra permissions, and save the new token and expiry on success. The success
 * callback writes through mPrefs, which Authorize sets beforehand. Logout runs asynchronously and
 * posts an alert to the parent activity through a shared Handler.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookHelpers {
	private static Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private static SharedPreferences mPrefs;
    /**
     * Created when the class loads, so it is bound to the looper of the thread that first uses the
     * class.
     */
    private static Handler mHandler = new Handler();

	public static Facebook getInstance() {
		return facebook;
	}

    public static void Authorize(final Activity activity) {
        mPrefs = activity.getSharedPreferences("com.fenlevan.perkins", Context.MODE_PRIVATE);
        String accessToken = mPrefs.getString("com.fenlevan.perkins.access_token", null);
        // A stored value of 0 means there is no saved expiry, and nothing is applied.
        long expires = mPrefs.getLong("com.fenlevan.perkins.access_expires", 0);

        if(accessToken != null) {
            facebook.setAccessToken(accessToken);
        }

        if(expires != 0) {
            facebook.setAccessExpires(expires);
        }

        if(!facebook.isSessionValid()) {
			String[] permissions = new String[]{};
			// Uses the parent activity, so the caller must be hosted inside another activity; the
			// permissions array is empty.
			facebook.authorize(activity.getParent(),
                    permissions,
                    new Facebook.DialogListener() {
						public void onComplete(Bundle values) {                
							mPrefs.edit().putString("com.fenlevan.perkins.access_token", facebook.getAccessToken()).commit(); 
							mPrefs.edit().putLong("com.fenlevan.perkins.access_expires", facebook.getAccessExpires()).commit(); 
	            	}
	            
					public void onFacebookError(FacebookError e) {
						Log.d("Tests", "Facebook Error "+e.getMessage());
					}
	            
					public void onError(DialogError e) {
						Log.d("Tests", "Unknown Error "+e.getMessage());
	        		}
	            
					public void onCancel() {
	        		}
				}
			);
		}
    }

    public static void Logout(final Activity activity) {
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        mAsyncRunner.logout(activity, new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response, Object state) {
                Log.d("Facebook", "Logout Complete");

                // The logout callback runs off the UI thread, so showing the alert is posted to
                // the handler.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        PerkinsActivity.showAlert(activity.getParent(), "Logged out of Facebook.", null);
                    }
                });
            }

            public void onIOException(IOException e, Object state) {
                Log.d("Facebook", "Logout IO Exception" + e.getMessage());
            }

            public void onFileNotFoundException(FileNotFoundException e,
                    Object state) {
                Log.d("Facebook", "Logout FileNotFound Exception" + e.getMessage());
            }

            public void onMalformedURLException(MalformedURLException e,
                    Object state) {
                Log.d("Facebook", "Malformed URL Exception" + e.getMessage());
            }

            public void onFacebookError(FacebookError e, Object state) {
                Log.d("Facebook", "Logout FB Exception" + e.getMessage());
            }
        });        
    }

}
