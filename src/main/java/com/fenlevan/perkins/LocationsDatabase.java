/*
 * Keeps restaurant locations from a local SQLite table in memory, in two maps: one by id and one
 * by name. The constructor opens the helper, reads every row into the id map, closes the helper,
 * and then builds the name map from the id map. ImportFromJSON replaces the table and rebuilds
 * both maps in the same way. The helper's mDatabase field is state that its methods share: open
 * must come before clear, insert or getAll, and close ends that use. getInstance lazily creates
 * one shared instance, but the constructor is also public.
 */
package com.fenlevan.perkins;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suppresses the lint hint to use SparseArray instead of a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays") 
public class LocationsDatabase  {
	
	private static final String DATABASE_NAME = "locations.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "Locations";
	
	private static LocationsDatabase inst = null;
	/**
	 * Only the first call uses ctx to build the instance; later calls ignore their argument and
	 * return that same object.
	 */
	public static LocationsDatabase getInstance(Context ctx){
		if (inst == null){
			inst = new LocationsDatabase(ctx);			
		}
		return inst;
	}
	
	/**
	 * Replaced by a new map on each successful import. getLocations hands out this live map
	 * itself.
	 */
	private HashMap<Integer, Restaurant> locations; // maps id to locations
	/**
	 * When two rows share a LocationName, only one of them stays here, and HashMap iteration order
	 * decides which.
	 */
	private Map<String, Restaurant> locationsByName; // maps name to locations
	private final LocationsOpenHelper mDatabaseOpenHelper;

	public LocationsDatabase(Context context) {
		mDatabaseOpenHelper = new LocationsOpenHelper(context);
		mDatabaseOpenHelper.open();
		// getAll reads through mDatabase, so open has to run first.
		locations = mDatabaseOpenHelper.getAll();
		mDatabaseOpenHelper.close();
		setLocationsByName();
	}
	
	/**
	 * Builds a fresh map on each call, so it always matches the current locations map.
	 */
	private void setLocationsByName(){
		locationsByName = new HashMap<String, Restaurant>();		
		for (Restaurant l : locations.values()){
			locationsByName.put(l.LocationName, l);
		}
	}
	
	public HashMap<Integer, Restaurant> getLocations(){
		return locations;
	}
	
	public Map<String, Restaurant> getLocationsByName(){
		// The view wraps the map that exists at call time. A view taken before an import keeps
		// showing the old entries, because setLocationsByName creates a new map.
		return Collections.unmodifiableMap(locationsByName);
	}
	
	/**
	 * Replaces all stored rows with the array contents in one transaction. A missing or mistyped
	 * field throws JSONException partway, which rolls the table back and closes the helper, so the
	 * table and the in-memory maps keep the previous data.
	 */
	public void ImportFromJSON(JSONArray objects) throws JSONException {
		Log.d("LocationsDatabase","Begin ImportFromJSON...");
		mDatabaseOpenHelper.open();
		// Clearing and all inserts commit together, so a failure partway leaves the old rows in
		// place.
		mDatabaseOpenHelper.mDatabase.beginTransaction();
		try {
			mDatabaseOpenHelper.clear();
		
			for (int i=0;i<objects.length();i++) {
				JSONObject obj = objects.getJSONObject(i);
				// The capacity of 11 matches the eleven columns put below.
				ContentValues values = new ContentValues(11);
				values.put("PerkinsLocationId", obj.getInt("PerkinsLocationId"));
				values.put("LocationName", obj.getString("LocationName"));
				values.put("Address", obj.getString("Address"));
				values.put("City", obj.getString("City"));
				values.put("State", obj.getString("State"));
				values.put("Zip", obj.getString("Zip"));
				values.put("HoursString", obj.getString("HoursString"));
				// Stored as 1 or 0 because the column is INTEGER.
				values.put("HasWifi", obj.getBoolean("HasWifi") ? 1 : 0);
				values.put("Latitude", obj.getDouble("Latitude"));
				values.put("Longitude", obj.getDouble("Longitude"));
				values.put("Phone", obj.getString("Phone"));
				// A repeated PerkinsLocationId breaks the primary key. SQLiteDatabase.insert
				// reports this by returning -1 instead of throwing, so that row is left out and
				// the loop goes on.
				mDatabaseOpenHelper.insert(values);
			}
			// Reads inside the open transaction, so it sees the uncommitted inserts. If getAll
			// throws, locations keeps its old map.
			locations = mDatabaseOpenHelper.getAll();
			mDatabaseOpenHelper.mDatabase.setTransactionSuccessful();
		} finally {
			mDatabaseOpenHelper.mDatabase.endTransaction();
			mDatabaseOpenHelper.close();
		}
		// Reached only when nothing threw, so the name map is rebuilt only after a committed
		// import.
		setLocationsByName();
		Log.d("LocationsDatabase","End ImportFromJSON");
	}
		
	private static class LocationsOpenHelper extends SQLiteOpenHelper {
		/**
		 * The column order here must match the indexes 0 to 10 that getAll reads.
		 */
		private static final String TABLE_CREATE = "CREATE TABLE "
				+ TABLE_NAME
				+ " ("
				+ "PerkinsLocationId INTEGER PRIMARY KEY,"
				+ "LocationName TEXT,"
				+ "Address TEXT,"
				+ "City TEXT,"
				+ "State TEXT,"
				+ "Zip TEXT,"
				+ "HoursString TEXT,"
				+ "HasWifi INTEGER," // sqlite doesn't have actual boolean 
				+ "Latitude REAL,"
				+ "Longitude REAL,"
				+ "Phone TEXT"
				+ ");";

		/**
		 * Set by open and used by clear, insert and getAll; after close it still points at the
		 * closed database.
		 */
		private SQLiteDatabase mDatabase;
		LocationsOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("LocationsOpenHelper","LocationsOpenHelper onCreate called");
			db.execSQL(TABLE_CREATE);				
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("LocationsDatabase", "Upgrading database from version " 
					+ oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}

		public void clear() {
			mDatabase.delete(TABLE_NAME, null, null);
		}
		
		public long insert(ContentValues values) {
			return mDatabase.insert(TABLE_NAME,null,values);
		}
		
		public HashMap<Integer, Restaurant> getAll() {
			Log.d("LocationsDatabase","begin getAll()");
			HashMap<Integer,Restaurant> locations = new HashMap<Integer,Restaurant>(410);
			
			StringBuilder sql = new StringBuilder("SELECT * FROM ");
			sql.append(TABLE_NAME);
			Cursor cursor = mDatabase.rawQuery(sql.toString(), null);
			
			// On an empty table, moveToFirst fails and isAfterLast is already true, so the loop is
			// skipped and an empty map is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Restaurant item = new Restaurant();
				item.PerkinsLocationId	= cursor.getInt(0);	
				item.LocationName      	= cursor.getString(1);
				item.Address           	= cursor.getString(2);
				item.City              	= cursor.getString(3);
				item.State             	= cursor.getString(4);
				item.Zip               	= cursor.getString(5);
				item.HoursString       	= cursor.getString(6);
				// Any positive stored value reads as true.
				item.HasWifi           	= cursor.getInt(7) > 0;
				item.Latitude          	= cursor.getDouble(8);				
				item.Longitude         	= cursor.getDouble(9);
				item.Phone             	= cursor.getString(10);
				// Keyed by the primary key, so no two rows collide.
				locations.put(item.PerkinsLocationId, item);
				cursor.moveToNext();
			}
			cursor.close();
			Log.d("LocationsDatabase","end getAll()");
			return locations; 
		}
		
		public void close() {
			mDatabase.close();
			
		}
		
		public void open() {
			mDatabase = getWritableDatabase();		
		}
		
	}


}
