// Part of the Parse stand-in: this device's installation; its id is made once and kept on the device.
package com.parse;

import android.content.SharedPreferences;

import java.util.UUID;

public class ParseInstallation extends ParseObject {
    static ParseInstallation current;

    private ParseInstallation() {
        super("_Installation");
    }

    public static synchronized ParseInstallation getCurrentInstallation() {
        if (current == null) {
            SharedPreferences prefs = Parse.context.getSharedPreferences("com.parse", 0);
            String id = prefs.getString("installationId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("installationId", id).commit();
            }
            current = new ParseInstallation();
            current.put("installationId", id);
        }
        return current;
    }

    public String getInstallationId() {
        return getString("installationId");
    }
}
