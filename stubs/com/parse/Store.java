// Part of the Parse stand-in: the in-process backend, objects kept by class and id.
package com.parse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Store {
    private final Map<String, Map<String, ParseObject>> classes = new HashMap<String, Map<String, ParseObject>>();
    private long lastTime;
    private int nextId;

    private Map<String, ParseObject> table(String className) {
        Map<String, ParseObject> t = classes.get(className);
        if (t == null) {
            t = new LinkedHashMap<String, ParseObject>();
            classes.put(className, t);
        }
        return t;
    }

    synchronized void save(ParseObject object) throws ParseException {
        Date now = new Date(lastTime = Math.max(System.currentTimeMillis(), lastTime + 1));
        // A set id that is not in the store makes a new entry, where the Parse server answers
        // OBJECT_NOT_FOUND.
        if (object.objectId == null) {
            // Ids come from a counter, for example o000000001 for the first object saved, unlike
            // Parse's ten random letters and digits.
            object.objectId = String.format("o%09d", ++nextId);
            object.createdAt = now;
        } else if (object.createdAt == null) {
            ParseObject stored = get(object.className, object.objectId);
            object.createdAt = stored == null ? now : stored.createdAt;
        }
        object.updatedAt = now;
        ParseObject copy = new ParseObject(object.className);
        copy.objectId = object.objectId;
        copy.createdAt = object.createdAt;
        copy.updatedAt = now;
        for (Map.Entry<String, Object> e : object.data.entrySet()) {
            Object value = e.getValue();
            if (value instanceof ParseObject) {
                ParseObject child = (ParseObject) value;
                if (child.objectId == null) save(child);
                value = ParseObject.pointer(child.className, child.objectId);
            }
            copy.data.put(e.getKey(), value);
        }
        table(object.className).put(object.objectId, copy);
    }

    synchronized void delete(ParseObject object) throws ParseException {
        if (object.objectId == null || table(object.className).remove(object.objectId) == null) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "Object not found.");
        }
    }

    /** A copy of the stored object; its pointers hold just class and id. */
    synchronized ParseObject get(String className, String objectId) {
        ParseObject stored = table(className).get(objectId);
        if (stored == null) return null;
        ParseObject copy = new ParseObject(className);
        copy.objectId = objectId;
        copy.createdAt = stored.createdAt;
        copy.updatedAt = stored.updatedAt;
        for (Map.Entry<String, Object> e : stored.data.entrySet()) {
            Object value = e.getValue();
            if (value instanceof ParseObject) {
                value = ParseObject.pointer(((ParseObject) value).className, ((ParseObject) value).objectId);
            }
            copy.data.put(e.getKey(), value);
        }
        return copy;
    }

    synchronized List<ParseObject> all(String className) {
        List<ParseObject> rtn = new ArrayList<ParseObject>();
        for (String id : table(className).keySet()) {
            rtn.add(get(className, id));
        }
        return rtn;
    }
}
