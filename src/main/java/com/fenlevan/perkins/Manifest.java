/*
 * Holds the app's custom permission names as string constants for code that refers to them.
 */
package com.fenlevan.perkins;

public final class Manifest {

	public static final class permission 
	{
		public static final String C2D_MESSAGE =
                "com.fenlevan.perkins.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE =
                "com.fenlevan.perkins.permission.MAPS_RECEIVE";
    }
}
