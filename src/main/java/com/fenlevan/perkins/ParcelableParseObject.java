/*
 * Wraps a Parse object so it can pass through a Parcel. The constructor that takes a ParseObject
 * copies the class name, the object id and every field into data. Nested ParseObjects are
 * replaced, recursively, by ParcelableParseObject, and JSONObjects by JSONParcel, so that
 * Parcel.writeMap can write them. Reading from a parcel restores data, then convert() builds a new
 * ParseObject, unwrapping the same types recursively. The accessors forward to that rebuilt
 * parseObject, which only the parcel-reading constructor assigns.
 */
package com.fenlevan.perkins;

import android.os.Parcel;
import android.os.Parcelable;

import com.parse.ParseACL;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParcelableParseObject implements Parcelable{
	/**
	 * Assigned only when an instance is read back from a parcel.
	 */
	private ParseObject parseObject;
	
	/**
	 * Carries a JSONObject as its text, since JSONObject itself cannot be written to a Parcel.
	 */
	public static class JSONParcel implements Parcelable {
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Writes value, which both constructors set, so either kind of instance can be
			// written.
			dest.writeString(value);			
		}
		
		public static final Parcelable.Creator<JSONParcel> CREATOR = new Parcelable.Creator<JSONParcel>() {
			public JSONParcel createFromParcel(Parcel in) {
				return new JSONParcel(in);
			}

			public JSONParcel[] newArray(int size) {
				return new JSONParcel[size];
			}
		};
		
		/**
		 * Only the parcel constructor fills obj, so get returns null for an instance built
		 * directly from a JSONObject.
		 */
		JSONObject obj;
		String value;
		/**
		 * Keeps the text as well, so a parcel-built instance can be written again. Malformed text
		 * leaves obj null.
		 */
		private JSONParcel(Parcel parcel) {
			value = parcel.readString();
			try {
				obj = new JSONObject(value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		private JSONParcel(JSONObject object){
			value = object.toString();
		}
		
		private JSONObject get(){
			return obj;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	private Map<String,Object> data;
	private String tableName;
	private String objectId;
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The parcel constructor reads back in this same order: map, tableName, objectId.
		out.writeMap(data);		
		out.writeString(tableName);
		out.writeString(objectId);
	}

	private ParcelableParseObject(Parcel in) {
		// The class loader lets readHashMap rebuild the ParcelableParseObject and JSONParcel
		// values stored in the map.
		data = in.readHashMap(ParcelableParseObject.class.getClassLoader());	
		tableName = in.readString();
		objectId = in.readString();
		// The ParseObject is rebuilt once, here, and not again on each accessor call.
		parseObject = convert();
	}
	
	public ParcelableParseObject(ParseObject source) {
		tableName = source.getClassName();
		objectId = source.getObjectId();
		
		data = new HashMap<String,Object>();
		
		Set<String> keys = source.keySet();
		for (String key : keys) {
			Object o = source.get(key);
			// Values of any other type go into data unchanged, so they must be types that
			// Parcel.writeValue accepts, or writeToParcel throws.
			if (o instanceof ParseObject) {
				o = new ParcelableParseObject((ParseObject)o);
			} else if (o instanceof JSONObject) {
				o = new JSONParcel((JSONObject)o);
			}			
			data.put(key,o);
		}		
	}
	
	private ParseObject convert() {
		ParseObject rtn = new ParseObject(tableName);
		// Restoring the id lets hasSameId and getObjectId match the source object.
		rtn.setObjectId(objectId);
		Set<Map.Entry<String, Object>> entries = data.entrySet();
		for (Map.Entry<String, Object> entry : entries) {
			String key = entry.getKey();
			Object o = entry.getValue();
			if (o instanceof ParcelableParseObject) {
				// Mirrors the constructor's wrapping. A nested object becomes a new ParseObject
				// built from its own data.
				o = ((ParcelableParseObject)o).convert();
			} else if (o instanceof JSONParcel) {
				// For example, a field "meta" holding {"a":1} travels as that text, is parsed
				// again on read, and is put back under "meta".
				o = ((JSONParcel)o).get();
			}
			rtn.put(key, o);
		}
		return rtn;
	}
	
	public static final Parcelable.Creator<ParcelableParseObject> CREATOR = new Parcelable.Creator<ParcelableParseObject>() {
		public ParcelableParseObject createFromParcel(Parcel in) {
			return new ParcelableParseObject(in);
		}

		public ParcelableParseObject[] newArray(int size) {
			return new ParcelableParseObject[size];
		}
	};


	
	/* Parse Object Methods */
	
	public boolean containsKey(String key) {
		// Like every accessor below, this works on the ParseObject rebuilt by convert(). Changes
		// made through setACL affect that copy, not data, so writeToParcel does not carry them.
		return parseObject.containsKey(key);
	}

	public String getString(String key) {
		return parseObject.getString(key);
	}

	public byte[] getBytes(String key) {
		return parseObject.getBytes(key);
	}

	public Number getNumber(String key) {
		return parseObject.getNumber(key);
	}

	public JSONArray getJSONArray(String key) {
		return parseObject.getJSONArray(key);
	}

	public <T> List<T> getList(String key) {
		return parseObject.getList(key);
	}

	public <V> Map<String, V> getMap(String key) {
		return parseObject.getMap(key);
	}

	public JSONObject getJSONObject(String key) {
		return parseObject.getJSONObject(key);
	}

	public int getInt(String key) {
		return parseObject.getInt(key);
	}

	public double getDouble(String key) {
		return parseObject.getDouble(key);
	}

	public long getLong(String key) {
		return parseObject.getLong(key);
	}

	public boolean getBoolean(String key) {
		return parseObject.getBoolean(key);
	}

	public Date getDate(String key) {
		return parseObject.getDate(key);
	}

	public ParseObject getParseObject(String key) {
		return parseObject.getParseObject(key);
	}

	public ParseUser getParseUser(String key) {
		return parseObject.getParseUser(key);
	}

	public ParseFile getParseFile(String key) {
		return parseObject.getParseFile(key);
	}

	public ParseGeoPoint getParseGeoPoint(String key) {
		return parseObject.getParseGeoPoint(key);
	}

	public ParseACL getACL() {
		return parseObject.getACL();
	}

	public void setACL(ParseACL acl) {
		parseObject.setACL(acl);
	}

	public boolean isDataAvailable() {
		return parseObject.isDataAvailable();
	}

	public <T extends ParseObject> ParseRelation<T> getRelation(String key) {
		return parseObject.getRelation(key);
	}

	public Object get(String key) {
		return parseObject.get(key);
	}

	public boolean hasSameId(ParseObject other) {
		return parseObject.hasSameId(other);
	}

	public String getClassName() {
		return parseObject.getClassName();
	}

	public Set<String> keySet() {
		return parseObject.keySet();
	}

	public Date getUpdatedAt() {
		return parseObject.getUpdatedAt();
	}

	public Date getCreatedAt() {
		return parseObject.getCreatedAt();
	}

	public String getObjectId() {
		return parseObject.getObjectId();
	}

	public boolean has(String key) {
		return parseObject.has(key);
	}
}
