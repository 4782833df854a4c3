// Stand-in for the TestFlight SDK (an outside beta-testing service, not rebuilt): logs each line
// and checkpoint it is given.
package com.testflightapp.lib;

import android.util.Log;

import java.util.UUID;

public class TestFlight {
    private static final String TAG = "TestFlight";
    private static final String sessionId = UUID.randomUUID().toString();

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void passCheckpoint(String checkpoint) {
        Log.i(TAG, "checkpoint " + checkpoint);
    }

    public static String getSessionID() {
        return sessionId;
    }
}
