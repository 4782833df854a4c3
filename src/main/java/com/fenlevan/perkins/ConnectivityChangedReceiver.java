/*
 * Reacts to connectivity-change broadcasts by calling Restaurant.tryInitializeIfNecessary, but
 * only while PerkinsActivity has an instance and a saved device id.
 */
package com.fenlevan.perkins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(ConnectivityChangedReceiver.class.getSimpleName(), "Network connectivity changed");
		if (PerkinsActivity.getInstance() != null && PerkinsActivity.getSavedDeviceId() != null) {
			Restaurant.tryInitializeIfNecessary(context, null);
		}
	}
}
