/*
 * Opens the My Perkins screen as the first embedded child, with the id "myPerkins", when the tab
 * is created.
 */
package com.fenlevan.perkins;

import android.os.Bundle;

public class MyPerkinsTabActivity extends PerkinsTabActivity
{
	public static int selectedLocId = 0;	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startSubActivity("myPerkins",MyPerkinsActivity.class);		
	}
}
