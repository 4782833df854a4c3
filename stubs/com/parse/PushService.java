// Part of the Parse stand-in: push channels, kept in the current installation's "channels" list.
// Delivering pushes is a server commanding devices and is not rebuilt.
package com.parse;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushService {
    private static synchronized void change(String channel, boolean add) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        List<Object> channels = installation.getList("channels");
        channels = channels == null ? new ArrayList<Object>() : new ArrayList<Object>(channels);
        channels.remove(channel);
        if (add) channels.add(channel);
        installation.put("channels", channels);
        installation.saveInBackground(null);
    }

    public static void subscribe(Context context, String channel, Class<?> cls) {
        change(channel, true);
    }

    public static void unsubscribe(Context context, String channel) {
        change(channel, false);
    }

    public static Set<String> getSubscriptions(Context context) {
        Set<String> rtn = new HashSet<String>();
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        if (channels != null) rtn.addAll(channels);
        return rtn;
    }
}
