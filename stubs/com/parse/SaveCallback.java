// Part of the Parse stand-in: the answer of a background call, given on the main thread.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
