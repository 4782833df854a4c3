/*
 * Shows a "More" screen inside a tab and embeds child screens in place of its content. A child is
 * started through the local activity manager, and its window's decor view becomes this activity's
 * content view. history records the ids of the embedded children so goBack can step back.
 * setupContent restores the root layout, empties history and clears the parent's forceTabRedraw
 * flag. onResume runs it again whenever the parent has set that flag.
 */
package com.fenlevan.perkins;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.TableRow;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Stack;

public class MoreActivity extends ActivityGroup {

	private static final String TAG = "PerkinsMoreActivity";	
	/**
	 * Ids of the embedded children, with the one shown on top. It is emptied whenever the root
	 * layout is restored.
	 */
	Stack<String> history = new Stack<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setupContent();
	}

	@Override
	public void onResume() {
		super.onResume();
		PerkinsActivity app = (PerkinsActivity) getParent();
		// The parent sets this flag to ask for a reset to the root screen; setupContent clears it
		// again.
		if (app.forceTabRedraw) 
			setupContent();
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
	
	public void onMenuClick(View v) {
		Intent intent = new Intent(this, PerkinsMenuActivity.class);
		startActivity(intent);
	}
	
	public void onOptionsClick(View v) {
		startSubActivity("options",OptionsActivity.class);
	}
	
	public void onAboutClick(View v) {
		startSubActivity("about",AboutActivity.class);
	}
	
	public void startSubActivity(String id, Class<?> actClass) {
		// The id is pushed even if it is already present. Opening options and then about leaves
		// history as [options, about].
		history.push(id);
		
		Intent intent = new Intent(this,actClass);
		Window w = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		View wd = w.getDecorView();
		setContentView(wd);		
	}
	
	/**
	 * Always reports the back press as handled. With one entry or fewer it shows the root layout
	 * again, which clears history.
	 */
	public boolean goBack() {
		
		// With [options, about], this pops about, peeks options and shows options again, restarted
		// with its own earlier intent.
		if (history.size()>1) {
			history.pop(); // this is current
			String id = history.peek(); // what we want to show
			Activity current = getLocalActivityManager().getActivity(id);
			Intent intent = current.getIntent();
			Window w = getLocalActivityManager().startActivity(id,intent);
			setContentView(w.getDecorView());
		} else {
			// With a single entry, the root layout comes back rather than an empty content view.
			setupContent();
		}
		return true;
	}
	
	private void setupContent() {
		// Assumes the parent is a PerkinsActivity, as onResume does.
		PerkinsActivity app = (PerkinsActivity) this.getParent();
		app.forceTabRedraw = false;
		history.clear();
		
		setContentView(R.layout.activity_more);

		// setup listeners for configuration items
		
		TableRow menuRow = (TableRow) findViewById(R.id.menuRow);
		// One listener serves both rows. It returns false so the touch still reaches the row's
		// other handlers, such as its click.
		OnTouchListener otl = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundColor(getResources().getColor(R.color.gray));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				return false;
			}	        
	    }; 
		menuRow.setOnTouchListener(otl);
		
		TableRow optionsRow = (TableRow)findViewById(R.id.optionsRow);
		optionsRow.setOnTouchListener(otl);
	}
}
