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
                    if (remoteLog != null && remoteLog.getString("Log") != null) {
                        // After the save, the buffer is overwritten with the text that was just
                        // saved, and any lines logged after the flush are dropped.
                        buffer = new StringBuffer(remoteLog.getString("Log"));
                    } else {
                        buffer = new StringBuffer("");
                    }
                    // A fresh object is made so the next flush creates a new record instead of
                    // updating this one.
                    remoteLog = new ParseObject("RemoteLogging");
                    if (testFlightSession != null) {
                        remoteLog.put("TestFlightId", testFlightSession);
                    }
                    if (parseInstallID != null) {
                        remoteLog.put("ParseInstallID", parseInstallID);
                    }
                } catch (Exception e1) {
                    Log.d("PerkinsActivity", e1.getLocalizedMessage());
                }
            }
        });
        // Clears the buffer right away so lines logged before the save finishes start a new batch.
        buffer = new StringBuffer();
    }
}
