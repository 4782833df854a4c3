package com.fenlevan.perkins;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlevan.perkins.utils.AsynchronousTask;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inbox of push messages for this installation; swipe deletes a message, tap marks it read and
 * opens its coupon.
 */
public class PerkinsInboxActivity extends ListActivity {
			
	private ListView listView;
	private ProgressDialog pd;
	private ArrayAdapter listAdapter = null;
	/**
	 * Keyed by the RichPush, valued by its InstallationMessage. Insertion order matches the list
	 * rows, so a row position is also an index into this map.
	 */
	private Map<ParseObject, ParseObject> pushList = new LinkedHashMap<ParseObject, ParseObject>();

	/**
	 * Static so the badge on the inbox tab survives across instances and is shared with the static
	 * count setters.
	 */
	private static BadgeView badgeView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_inbox);

		// Create a ListView-specific touch listener. ListViews are given
		// special treatment because
		// by default they handle touches for their list items... i.e.
		// they're in charge of drawing
		// the pressed state (the list selector), handling list item clicks,
		// etc.
		listView = (ListView) findViewById(android.R.id.list);
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				listView, new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView,
							int[] reverseSortedPositions) {
						// Positions arrive in descending order, so removing a higher row first
						// leaves the lower positions still valid.
						for (int position : reverseSortedPositions) {
							delete(position);
						}
						listAdapter.notifyDataSetChanged();
					}

				});
		listView.setOnTouchListener(touchListener);
		// Setting this scroll listener is required to ensure that during
		// ListView scrolling,
		// we don't look for swipes.
		listView.setOnScrollListener(touchListener.makeScrollListener());
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("PerkinsInboxActivity", "Loading messages");
		loadMessages();
	}
	
	/**
	 * Walks the map in insertion order to find the entry at a row position; returns null when the
	 * position is past the end. The cost grows linearly with the position.
	 */
	private Map.Entry<ParseObject, ParseObject> getMessage(int position)
	{
		int i = 0;
		for (Map.Entry<ParseObject, ParseObject> entry : pushList.entrySet()) {
			if (i == position) {
				return entry;
			}
			i++;
		}
		
		return null;
	}
	
	/**
	 * Deletes on a background thread. The map is read and changed only on the UI thread: the
	 * entry is looked up here, and removed with the adapter row after success.
	 */
	private void delete(final int position) {
		final Map.Entry<ParseObject, ParseObject> entry = getMessage(position);
		// A row that a reload has taken away meanwhile has nothing to delete.
		if (entry == null) return;
		final AsyncTask<Void,Void,Boolean> deleteTask = new AsyncTask<Void, Void, Boolean>() {
			// Only an unread message counts on the badge.
			private boolean wasUnread;
			
			@Override
			protected Boolean doInBackground(Void... params) {

				ParseObject message = entry.getValue();
				wasUnread = !message.getBoolean("isRead");
				try {
					Log.d("PerkinsInboxActivity", "Deleting message " + message.getObjectId());
					message.delete();
					return true;
				} catch (ParseException e) {
					Log.e("PerkinsInboxActivity", "Error deleting message", e);
					return false;
				}
			}

			// On failure the row and the count stay as they are, and only a toast is shown.
			protected void onPostExecute(Boolean deleted) {
				if (deleted) {
					// Runs before the entry is removed, because the event looks up the coupon by
					// this same position.
					trackCouponEvent(position, "CouponDeleted");
					pushList.remove(entry.getKey());
					if (wasUnread) decrementMessageCount();
					listAdapter.remove(listAdapter.getItem(position));
				} else {
					Toast.makeText(PerkinsInboxActivity.this, "There was an error deleting the message", Toast.LENGTH_SHORT).show();
				}
			};
		}; 				
		
		deleteTask.execute();
	}
	
	
	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView parent, View v, int position, long id) {
        	Map.Entry<ParseObject, ParseObject> entry = getMessage(position);
        	if (entry == null) {
        		Log.e("PerkinsInboxActivity", "ListView click handler didn't find object at " + position);
        	} else {
        		ParseObject msg = entry.getValue();
        		boolean isRead = msg.getBoolean("isRead");
        		// Only the first open of an unread message lowers the badge and logs the open
        		// event.
        		if (!isRead) {
        			msg.put("isRead", true);
        			msg.saveInBackground(new SaveCallback() {	
						@Override
						public void done(ParseException e) {
							// Redraws after the save so the row changes from bold to normal.
							listAdapter.notifyDataSetChanged();
						}
					});
        			decrementMessageCount();
        			trackCouponEvent(position, "CouponOpened");
        		}
        		ParseObject richPush = entry.getKey();
        		ParseObject coupon = richPush.getParseObject("coupon");
        		if (coupon == null) {
        			Log.e("PerkinsInboxActivity", "No coupon attached to RichPush " + richPush.getObjectId());
        			AlertDialog noCouponAlert = new AlertDialog.Builder(PerkinsInboxActivity.this).create();
        			noCouponAlert.setTitle("Loading problem");
        			noCouponAlert.setMessage("There is a problem with this coupon and it cannot be opened. We're sorry for the inconvenience.");
        			noCouponAlert.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});
        			noCouponAlert.show();
        		} else {
	        		Intent intent = new Intent(PerkinsInboxActivity.this, CouponActivity.class);
	        		intent.putExtra("couponId", coupon.getObjectId());
	        		intent.putExtra("richPush", new ParcelableParseObject(richPush));
	        		startActivity(intent);
        		}
        	}
        }
    };
    
    /**
     * Sends an analytics event labelled with the RichPush title. The lookup happens now, but the
     * fetch and send run later in a callback.
     */
    void trackCouponEvent(int position, final String eventAction) {
    	Map.Entry<ParseObject, ParseObject> couponEntry = getMessage(position);
    	ParseObject couponMsg = couponEntry.getKey();
        couponMsg.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject message, ParseException e) {
				if (e == null) {
					try {
						JSONObject payload = (JSONObject) message.get("data");
						final String couponTitle = payload.getString("title");
						Log.d("PerkinsInboxActivity", "Logging " + eventAction + " event for coupon " + couponTitle);
						EasyTracker.getInstance(PerkinsInboxActivity.this).send(MapBuilder
								  .createEvent("PerkinsCoupons",     // Event category (required)
								               eventAction,  // Event action (required)
								               couponTitle,   // Event label
								               null)            // Event value
								  .build()
								 );
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				} else {
					e.printStackTrace();
				}
			}
		});
    }

    /**
     * Unread rows are bold and read rows are normal.
     */
    private void setRead(TextView tv, boolean read) {
		tv.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
	}
    
    /**
     * Called from onResume, so the list and badge reload each time the inbox returns to the
     * foreground.
     */
    private void loadMessages() {

    	// A load still under way when the inbox resumes again leaves no dialog behind.
    	if (pd != null) pd.dismiss();
    	pd = new ProgressDialog(this);
        pd.setTitle("Loading");
        pd.setMessage("Loading messages");
        pd.setCancelable(true);
    	pd.show();

		AsynchronousTask<Void, List<String>> loadMessagesTask = new AsynchronousTask<Void, List<String>>() 	    {
			// Filled off the UI thread, and put in pushList's place together with the titles, so
			// a failed load leaves both as they were.
			private Map<ParseObject, ParseObject> loaded = new LinkedHashMap<ParseObject, ParseObject>();

			@Override
			public List<String> execute(Void... params) throws ParseException, JSONException {
				ParseQuery installationMessageQuery = new ParseQuery("InstallationMessage");
				installationMessageQuery.whereEqualTo("installationId",
						ParseInstallation.getCurrentInstallation().getInstallationId());
				installationMessageQuery.orderByDescending("createdAt");
				installationMessageQuery.include("richPush");
				
				Log.d("PerkinsInboxActivity", "Running message query");
				List<ParseObject> messages = installationMessageQuery.find();
				
				Log.d("PerkinsInboxActivity", "Found " + messages.size() + " messages");
				
				List<String> values = new ArrayList<String>(messages.size());
				
				// Filled in the same order as the query results, newest first, so map order
				// matches the titles list.
				for (int i = 0; i < messages.size(); i++) {
					ParseObject msg = messages.get(i);
					ParseObject richPush = msg.getParseObject("richPush");
					// Each RichPush is a map key, so two messages sharing one RichPush would
					// collapse into a single entry while both titles stay listed.
					loaded.put(richPush, msg);
					JSONObject data = richPush.getJSONObject("data");
					String title = data.getString("title");
					// Resolve HTML entities
					title = title.replace("&AMP;", "&");
					values.add(title);
				}
				
				return values;
			}
			
			@Override
			public void afterExecute(List<String> values) {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
				
				try {
					setMessageCount();
				} catch (ParseException e) {
					Log.e("PerkinsInboxActivity", "Error setting message count", e);
				}

				// A null result means the background work failed; the list is left as it was.
				if (values == null) {
					if (this.getError() != null) {
						Log.e("PerkinsInboxActivity", "Error loading inbox", this.getError());
					}
				} else {
					if (values.size() > 0) {
						Toast.makeText(PerkinsInboxActivity.this, "Swipe to delete a coupon",
								Toast.LENGTH_SHORT).show();
					}
					
					pushList = loaded;
					listAdapter = new MessageArrayAdapter(
							PerkinsInboxActivity.this, values);
					listView.setAdapter(listAdapter);
					listView.setOnItemClickListener(mMessageClickedHandler);
				}
			}
		};
		loadMessagesTask.run(PerkinsActivity.getInstance(), null);
    }
    
    /**
     * Sets the badge from the server's unread count rather than from the loaded list.
     */
    public static void setMessageCount() throws ParseException {
    	getUnreadMessageCount(new CountCallback() {
			@Override
			public void done(int count, ParseException e) {
				if (e == null) {
					Log.d("PerkinsInboxActivity", "Setting unread message count to " + count);
					setMessageCount(count);
				} else {
					Log.e("PerkinsInboxActivity", "Error getting message count", e);
				}
			}
    	});
    }
    
    /**
     * Works from the number shown on the badge. Nothing changes if the badge is missing or has no
     * text.
     */
    public void decrementMessageCount() {
    	if (badgeView != null) {
			CharSequence curText = badgeView.getText();
			if (curText != null && curText.length() > 0) {
				int curCount = Integer.parseInt(curText.toString());
				int newCount = curCount - 1;
				Log.d("PerkinsInboxActivity", "Decrementing unread message count to " + newCount);
				setMessageCount(newCount);
			}
		}
    }
    
    public static void setMessageCount(int count) {
    	// Created on first use on tab index 2, which this code treats as the inbox tab.
    	if (badgeView == null) {
    		// Set up the badge to decorate the inbox tab
    		TabWidget tabs = PerkinsActivity.getInstance().getTabWidget();
        	View inboxTabView = tabs.getChildTabViewAt(2);
            View target = inboxTabView.findViewById(R.id.tabsImage);
            badgeView = new BadgeView(PerkinsActivity.getInstance(), target);
            badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
    	}
        
        // A zero count hides the badge instead of showing "0".
        if (count == 0) {
        	badgeView.hide();
        } else {
        	badgeView.setText(String.valueOf(count));
        	badgeView.show();
        }
    }
    
    static void getUnreadMessageCount(CountCallback callback) {
    	ParseQuery installMessageQuery = new ParseQuery("InstallationMessage");
		installMessageQuery.whereEqualTo("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
		installMessageQuery.whereEqualTo("isRead", false);
		installMessageQuery.countInBackground(callback);
    }

    /** 
     * List adapter for displaying message list.
     */
	private class MessageArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final List<String> values;

		public MessageArrayAdapter(Context context, List<String> values) {
			super(context, R.layout.list_item_rn_inbox, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.list_item_rn_inbox,
						parent, false);
			}
			
			TextView textView = (TextView) rowView.findViewById(R.id.rn_title);
			textView.setText(values.get(position));
			// The entry can be null if the map and the titles list have drifted apart; the row
			// then keeps its default style.
			Map.Entry<ParseObject, ParseObject> entry = getMessage(position);
			if (entry != null) {
				ParseObject msg = entry.getValue();
				setRead(textView, msg.getBoolean("isRead"));
			}			

               
			return rowView;
		}
	}
}
