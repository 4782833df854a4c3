// Part of the Parse stand-in: the answer of a background call, given on the main thread.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
