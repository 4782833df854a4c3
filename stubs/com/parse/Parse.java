// Stand-in for the Parse Android SDK (no served version still has PushService.subscribe):
// a small working replacement whose backend is an in-process store, made anew by initialize.
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Parse {
    static Context context;
    static Store store;

    public static void initialize(Context ctx, String applicationId, String clientKey) {
        context = ctx.getApplicationContext();
        store = new Store();
        ParseInstallation.current = null;
    }

    /** Background calls do their work, then answer on the main thread. */
    static void answer(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
