package com.fenlevan.perkins;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.testflightapp.lib.TestFlight;

/**
 * Singleton that buffers log lines and saves them as one RemoteLogging object on each flush.
 */
public class RemoteLogger {

    private static RemoteLogger ourInstance = new RemoteLogger();
    private ParseObject remoteLog;
    private StringBuffer buffer;
    private String testFlightSession;
    private String parseInstallID;

    public static RemoteLogger getInstance() {
        return ourInstance;
    }

    private RemoteLogger() {
        remoteLog = new ParseObject("RemoteLogging");
        buffer = new StringBuffer();
    }

    public void setParseInstallID(String installID) {
        parseInstallID = installID;
    }

    public void setTestFlightSession(String session) {
        testFlightSession = session;
    }

    public void log(String string) {
        buffer.append("\n");
        buffer.append(string);
    }

    public void flush() {
        // Ids are added only if they have been set; a null id is left out of the record.
        if (testFlightSession != null) {
            remoteLog.put("TestFlightId", testFlightSession);
        }
        if (parseInstallID != null) {
            remoteLog.put("ParseInstallID", parseInstallID);
        }
        remoteLog.put("Log", buffer.toString());
        remoteLog.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                try {
                    Log.d("PerkinsActivity", "Logger Flushed");
                    TestFlight.log("Logger Flushed");
                } catch (Exception e1) {
                    Log.d("PerkinsActivity", e1.getLocalizedMessage());
                }
            }
        });
        // A fresh object is made right away so the next flush creates a new record instead of
        // updating this one, also while this save is under way.
        remoteLog = new ParseObject("RemoteLogging");
        // Clears the buffer right away so lines logged before the save finishes start a new batch.
        buffer = new StringBuffer();
    }
}
