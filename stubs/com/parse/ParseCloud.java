// Part of the Parse stand-in: the cloud functions of the in-process backend.
package com.parse;

import java.util.Map;

public class ParseCloud {
    /**
     * subscribeUser makes sure a ChannelSubscription exists for the user and each channel of the
     * "channels" text ("[a, b]"); an unknown name fails as the server does.
     */
    public static <T> T callFunction(String name, Map<String, ?> params) throws ParseException {
        if (!"subscribeUser".equals(name)) {
            throw new ParseException(ParseException.SCRIPT_ERROR, "Invalid function: \"" + name + "\"");
        }
        String list = String.valueOf(params.get("channels")).replaceAll("^\\[|\\]$", "");
        for (String channel : list.split(", ")) {
            if (channel.length() == 0) continue;
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("ChannelSubscription");
            query.whereEqualTo("channel", channel);
            query.whereEqualTo("endUserId", params.get("endUserId"));
            if (query.find().isEmpty()) {
                ParseObject sub = new ParseObject("ChannelSubscription");
                sub.put("channel", channel);
                sub.put("endUserId", params.get("endUserId"));
                sub.put("installationId", params.get("installationId"));
                sub.save();
            }
        }
        return null;
    }
}
