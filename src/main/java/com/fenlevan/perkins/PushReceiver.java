package com.fenlevan.perkins;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Shows a popup to let the user jump to the coupon tab when a 
 * push notification arrives.
 *
 */
public class PushReceiver extends BroadcastReceiver {

	private static boolean dialogOpen = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The static flag allows only one popup at a time. A push that arrives while the popup is
		// open is dropped; each button, and a cancel, clears it.
		if(PerkinsActivity.getInstance() != null && !dialogOpen) {
			dialogOpen = true;

			
			AlertDialog.Builder dialogBuilder =
					new AlertDialog.Builder(PerkinsActivity.getInstance())
					.setMessage("A message from Perkins was received")
					.setPositiveButton("Go to Coupons", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialogOpen = false;
							// Tab index 2 is the coupons/inbox tab, the same index the badge uses.
							PerkinsActivity.getInstance().mTabHost.setCurrentTab(2);
						}
					}).setNegativeButton("Close", new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialogOpen = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							dialogOpen = false;
						}
					});
			dialogBuilder.show();
			
		}
	}

}
