// Part of the Parse stand-in: an object of a class, saved into the in-process store.
package com.parse;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseObject {
    final String className;
    final Map<String, Object> data = new HashMap<String, Object>();
    String objectId;
    Date createdAt;
    Date updatedAt;
    private boolean dataAvailable = true;
    private ParseACL acl;

    public ParseObject(String className) {
        this.className = className;
    }

    static ParseObject pointer(String className, String objectId) {
        ParseObject p = new ParseObject(className);
        p.objectId = objectId;
        p.dataAvailable = false;
        return p;
    }

    public void put(String key, Object value) {
        // A null value is stored as given, where Parse throws IllegalArgumentException for a null
        // value.
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    /** A missing key, or a value of another type, gives null (0 or false below), as Parse does. */
    private <T> T typed(String key, Class<T> type) {
        Object value = data.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public boolean containsKey(String key) { return data.containsKey(key); }
    public boolean has(String key) { return data.containsKey(key); }
    public String getString(String key) { return typed(key, String.class); }
    public byte[] getBytes(String key) { return typed(key, byte[].class); }
    public Number getNumber(String key) { return typed(key, Number.class); }
    public JSONArray getJSONArray(String key) { return typed(key, JSONArray.class); }
    public JSONObject getJSONObject(String key) { return typed(key, JSONObject.class); }
    @SuppressWarnings("unchecked") public <T> List<T> getList(String key) { return typed(key, List.class); }
    @SuppressWarnings("unchecked") public <V> Map<String, V> getMap(String key) { return typed(key, Map.class); }
    public int getInt(String key) { Number n = getNumber(key); return n == null ? 0 : n.intValue(); }
    public double getDouble(String key) { Number n = getNumber(key); return n == null ? 0 : n.doubleValue(); }
    public long getLong(String key) { Number n = getNumber(key); return n == null ? 0 : n.longValue(); }
    public boolean getBoolean(String key) { Boolean b = typed(key, Boolean.class); return b != null && b; }
    public Date getDate(String key) { return typed(key, Date.class); }
    public ParseObject getParseObject(String key) { return typed(key, ParseObject.class); }
    public ParseUser getParseUser(String key) { return typed(key, ParseUser.class); }
    public ParseFile getParseFile(String key) { return typed(key, ParseFile.class); }
    public ParseGeoPoint getParseGeoPoint(String key) { return typed(key, ParseGeoPoint.class); }
    /**
     * A key with no stored relation gives null here, where Parse makes and returns a new
     * ParseRelation for it.
     */
    @SuppressWarnings("unchecked") public <T extends ParseObject> ParseRelation<T> getRelation(String key) { return typed(key, ParseRelation.class); }
    /**
     * The ACL lives outside the data map, so the store's copies drop it; Parse saves the ACL with
     * the object.
     */
    public ParseACL getACL() { return acl; }
    public void setACL(ParseACL acl) { this.acl = acl; }
    public boolean isDataAvailable() { return dataAvailable; }
    public String getClassName() { return className; }
    public Set<String> keySet() { return data.keySet(); }
    public Date getUpdatedAt() { return updatedAt; }
    public Date getCreatedAt() { return createdAt; }
    public String getObjectId() { return objectId; }
    public void setObjectId(String objectId) { this.objectId = objectId; }

    public boolean hasSameId(ParseObject other) {
        return other != null && className.equals(other.className) && objectId != null && objectId.equals(other.objectId);
    }

    public void save() throws ParseException {
        Parse.store.save(this);
    }

    public void saveInBackground(SaveCallback callback) {
        saveAllInBackground(Collections.singletonList(this), callback);
    }

    /** The in-process store is always reachable, so this saves at once. */
    public void saveEventually() {
        saveInBackground(null);
    }

    public static void saveAllInBackground(final List<? extends ParseObject> objects, final SaveCallback callback) {
        ParseException error = null;
        try {
            // The saves run on the calling thread before the answer is posted, where Parse does
            // them off the calling thread; the first failure stops the loop, and objects already
            // saved stay saved.
            for (ParseObject o : objects) o.save();
        } catch (ParseException e) {
            error = e;
        }
        final ParseException e = error;
        Parse.answer(new Runnable() {
            public void run() {
                if (callback != null) callback.done(e);
            }
        });
    }

    public void delete() throws ParseException {
        Parse.store.delete(this);
    }

    /** Loads the stored data into an object that holds only its class and id. */
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> void fetchIfNeededInBackground(final GetCallback<T> callback) {
        ParseException error = null;
        // The store lookup also runs on the calling thread; only the callback goes to the main
        // thread.
        if (!dataAvailable) {
            ParseObject stored = Parse.store.get(className, objectId);
            if (stored == null) {
                error = new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
            } else {
                data.putAll(stored.data);
                createdAt = stored.createdAt;
                updatedAt = stored.updatedAt;
                dataAvailable = true;
            }
        }
        final ParseException e = error;
        Parse.answer(new Runnable() {
            public void run() {
                callback.done(e == null ? (T) ParseObject.this : null, e);
            }
        });
    }
}
