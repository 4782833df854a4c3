// Stand-in for the old Facebook Android SDK (a sign-in service, not rebuilt): authorize completes
// at once with a stand-in token, and dialog shows the post it would make with Share and Cancel.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    /**
     * Unlike the SDK, which opens a sign-in dialog or the Facebook app, this ignores the activity
     * and permissions, never calls onCancel or onError, and succeeds at once with a fixed token
     * valid for 60 days.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        Log.i("Facebook", "authorize " + appId + " (stand-in)");
        accessToken = "stand-in-token";
        accessExpires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
        listener.onComplete(new Bundle());
    }

    public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
        Log.i("Facebook", "dialog " + action + " " + parameters);
        new AlertDialog.Builder(context)
                .setTitle(parameters.getString("name"))
                .setMessage(parameters.getString("description"))
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onComplete(parameters);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
