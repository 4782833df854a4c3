// Part of the Parse stand-in: a query over one class of the in-process store.
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParseQuery<T extends ParseObject> {
    private final String className;
    private final List<Object[]> equalTo = new ArrayList<Object[]>();
    private final List<Object[]> containedIn = new ArrayList<Object[]>();
    private final List<String> doesNotExist = new ArrayList<String>();
    private final List<String> includes = new ArrayList<String>();
    private String descendingKey;
    private int limit = 100;

    public ParseQuery(String className) {
        this.className = className;
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        // Each call adds a further condition, so two on one key must both hold; in Parse a later
        // whereEqualTo on the same key replaces the earlier one.
        equalTo.add(new Object[]{key, value});
        return this;
    }

    public ParseQuery<T> whereContainedIn(String key, Collection<?> values) {
        containedIn.add(new Object[]{key, values});
        return this;
    }

    public ParseQuery<T> whereDoesNotExist(String key) {
        doesNotExist.add(key);
        return this;
    }

    public ParseQuery<T> orderByDescending(String key) {
        descendingKey = key;
        return this;
    }

    public ParseQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public ParseQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof ParseObject) return ((ParseObject) a).hasSameId((ParseObject) (b instanceof ParseObject ? b : null));
        return a == null ? b == null : a.equals(b);
    }

    private boolean matches(ParseObject o) {
        for (Object[] c : equalTo) {
            // A list field is compared as a whole, so a scalar never matches it, where Parse
            // matches when the array holds that value.
            if (!same(o.get((String) c[0]), c[1])) return false;
        }
        for (Object[] c : containedIn) {
            boolean found = false;
            for (Object v : (Collection<?>) c[1]) found |= same(o.get((String) c[0]), v);
            if (!found) return false;
        }
        for (String key : doesNotExist) {
            if (o.containsKey(key)) return false;
        }
        return true;
    }

    private List<ParseObject> matching() {
        List<ParseObject> hits = new ArrayList<ParseObject>();
        for (ParseObject o : Parse.store.all(className)) {
            if (matches(o)) hits.add(o);
        }
        if (descendingKey != null) {
            Collections.sort(hits, new Comparator<ParseObject>() {
                @SuppressWarnings({"unchecked", "rawtypes"})
                public int compare(ParseObject a, ParseObject b) {
                    Comparable x = (Comparable) value(a), y = (Comparable) value(b);
                    return x == null ? (y == null ? 0 : 1) : y == null ? -1 : y.compareTo(x);
                }
            });
        }
        return hits;
    }

    private List<T> run() {
        List<ParseObject> hits = matching();
        List<T> rtn = new ArrayList<T>();
        for (ParseObject o : hits.subList(0, Math.min(limit, hits.size()))) {
            for (String key : includes) {
                // Only a top-level pointer key is filled in; a dotted path such as "a.b", which
                // Parse follows, gives null here and is skipped.
                ParseObject p = o.getParseObject(key);
                if (p != null) o.put(key, Parse.store.get(p.className, p.objectId));
            }
            @SuppressWarnings("unchecked") T t = (T) o;
            rtn.add(t);
        }
        return rtn;
    }

    private Object value(ParseObject o) {
        if ("createdAt".equals(descendingKey)) return o.getCreatedAt();
        if ("updatedAt".equals(descendingKey)) return o.getUpdatedAt();
        return o.get(descendingKey);
    }

    public List<T> find() throws ParseException {
        return run();
    }

    public T getFirst() throws ParseException {
        List<T> hits = run();
        if (hits.isEmpty()) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query");
        return hits.get(0);
    }

    public void findInBackground(final FindCallback<T> callback) {
        // The query runs on the calling thread before the answer is posted.
        final List<T> hits = run();
        Parse.answer(new Runnable() {
            public void run() {
                callback.done(hits, null);
            }
        });
    }

    public void countInBackground(final CountCallback callback) {
        final int count = matching().size();
        Parse.answer(new Runnable() {
            public void run() {
                callback.done(count, null);
            }
        });
    }
}
