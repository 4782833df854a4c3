// Part of the Parse stand-in: a value type that the app's code names but does not create.
package com.parse;

public class ParseRelation<T extends ParseObject> {
}
