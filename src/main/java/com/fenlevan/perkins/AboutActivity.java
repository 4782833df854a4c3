/*
 * Shows an about screen that appends the installed version name to its label at creation. After
 * the logo is tapped exactly three times, it fills in and reveals a hidden block of diagnostic
 * values: resource keys, the Parse installation id, the user id, a URL resource and a build time
 * read from the APK's manifest entry. Each label keeps its layout text, and the value is appended
 * after a space. Analytics tracking covers the period between onStart and onStop, and the back
 * button hands navigation to the hosting parent activity.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenlevan.perkins.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.parse.ParseInstallation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AboutActivity extends Activity {
	/**
	 * Counts logo taps for this activity instance. Only the value 3 triggers the reveal, so later
	 * taps do nothing, and the count starts again at 0 when the activity is recreated.
	 */
	int tapCount = 0;
	
	//Called when the activity is first created. 
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_about);
      
	        Context context = this.getApplicationContext();
	        PackageManager packageManager = context.getPackageManager();
	        String packageName = context.getPackageName();

	        // If the package lookup throws, setText is never reached and the label keeps its
	        // layout text.
	        String myVersionName = ""; //initialize String
	        try {
	            myVersionName = packageManager.getPackageInfo(packageName, 0).versionName;
	            TextView tvVersionName = (TextView) findViewById(R.id.versionTxtView);
	            // Appends rather than replaces: a layout text "Version" and a versionName "2.1"
	            // give "Version 2.1".
	            tvVersionName.setText(tvVersionName.getText() + " " + myVersionName);
	        }
	        catch (PackageManager.NameNotFoundException e) {
	            // On failure only the stack trace is printed, and the rest of the screen still
	            // loads.
	            e.printStackTrace();
	        }
	        
	        View logo = findViewById(R.id.logo);
	        logo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tapCount++;
					// Because of the exact equality test, this block runs at most once per
					// instance, so values are never appended twice.
					if (tapCount == 3)
					{
						Resources res = getResources();
						
						//PARSE						
						TextView parseTxtView = (TextView) findViewById(R.id.parseTxtView);
						parseTxtView.setText(parseTxtView.getText() + " " + res.getString(R.string.app_key));					
						
						//GOOGLE ANALYTICS
						TextView gaTxtView = (TextView) findViewById(R.id.gaTxtView);
						gaTxtView.setText(gaTxtView.getText() + " " + res.getString(R.string.ga_trackingId));
						
						//INSTALLATION ID
						TextView installationTxtView = (TextView) findViewById(R.id.installationTxtView);
						installationTxtView.setText(installationTxtView.getText() + " " + ParseInstallation.getCurrentInstallation().getInstallationId());
						
						//USER ID
						TextView endUserTxtView = (TextView) findViewById(R.id.endUserTxtView);
						endUserTxtView.setText(endUserTxtView.getText() + " " + Utils.getUserId());
						
						//SMARTDIRECT URL
						TextView smartDirectTxtView = (TextView) findViewById(R.id.smartDirectTxtView);
						smartDirectTxtView.setText(smartDirectTxtView.getText() + " " + res.getString(R.string.smartdirect_url));
						
						View hiddenItems = findViewById(R.id.hiddenItems);
						// The values are filled in before the container becomes visible, so they
						// appear together.
						hiddenItems.setVisibility(View.VISIBLE);
						
						try {
							//Build date
							ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
						    // The APK at sourceDir is opened as a zip so that the manifest entry's
						    // modification time can serve as the build date.
						    ZipFile zf = new ZipFile(ai.sourceDir);
						    ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
						    // If the manifest entry is absent, getEntry returns null and this call
						    // throws; the catch below absorbs it and leaves the date label as it
						    // was.
						    long time = ze.getTime();
						    // getInstance gives the default locale's short date and time style.
						    SimpleDateFormat instance = (SimpleDateFormat) SimpleDateFormat.getInstance();
						    String formatted = instance.format(new Date(time));
						    zf.close();	
						    
						    TextView dateTxtView = (TextView) findViewById(R.id.dateTxtView);
						    dateTxtView.setText(dateTxtView.getText() + " " + formatted);
						} catch (Exception e)
						{
							
						}
					}
				}
			});
	        
	     
	}  

	/**
	 * Sets REDISPLAY_EULA so EulaActivity stays open to be read even when the licence was already
	 * accepted, instead of finishing itself in onResume.
	 */
	public void onEulaClick(View v)
	{
		Intent i = new Intent(this, EulaActivity.class);
		i.putExtra(EulaActivity.REDISPLAY_EULA, true);
		startActivity(i);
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
	 * The parent must be a MoreActivity, or the cast throws ClassCastException.
	 */
	public void onBackBtnClick(View v)
	{
		((MoreActivity)this.getParent()).goBack();		
	}
	
}
