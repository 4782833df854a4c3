package com.fenlevan.perkins;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import smartdirect.SmartDirectServer;

/**
 * The device and the outside world for a run of the app under Robolectric: the stand-in server,
 * the network, and starting each activity the app asks for as Android would.
 */
public class Device {
    static SmartDirectServer server;
    final Application app = RuntimeEnvironment.getApplication();
    /** Every activity created, so that a fix reaches each context's LocationManager, as the system's does. */
    final List<Activity> activities = new ArrayList<Activity>();
    /** The lifecycle of the activity started last by follow. */
    ActivityController<? extends Activity> controller;

    /** A new process: the app's static fields start over, as they do on a device. */
    Device() throws Exception {
        // One server for the whole run, reused by later devices.
        if (server == null) server = new SmartDirectServer(SmartDirectServer.PORT);
        // Each device starts from the default data file.
        server.dataFile = SmartDirectServer.DATA_FILE;
        server.registeredDevices.clear();
        // The app's static state goes back to its first-launch values, so nothing carries over
        // from an earlier test.
        PerkinsActivity.setDeviceId(null);
        ReflectionHelpers.setStaticField(com.fenlevan.perkins.utils.Utils.class, "connManager", null);
        ReflectionHelpers.setStaticField(LocationsDatabase.class, "inst", null);
        ReflectionHelpers.setStaticField(Restaurant.class, "isInitialized", false);
        ReflectionHelpers.setStaticField(Restaurant.class, "isInitializing", false);
        ReflectionHelpers.setStaticField(PerkinsInboxActivity.class, "badgeView", null);
        ReflectionHelpers.setStaticField(PushReceiver.class, "dialogOpen", false);
        ReflectionHelpers.setStaticField(PerkinsActivity.class, "alertShowing", false);
        // A fresh logger made through its constructor, as a new process would have.
        ReflectionHelpers.setStaticField(RemoteLogger.class, "ourInstance",
                ReflectionHelpers.callConstructor(RemoteLogger.class));
        FacebookHelpers.getInstance().setAccessToken(null);
        PerkinsActivity.instance = null;
        LocationTabActivity.selectedLocId = 0;
        MyPerkinsTabActivity.selectedLocId = 0;
        // Online, with the GPS on, unless a test changes them.
        connect(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                activities.add(activity);
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    void acceptEula() {
        app.getSharedPreferences("FIRST_RUN", Context.MODE_PRIVATE).edit().putBoolean("EULA_ACCEPTED", true).commit();
    }

    void connect(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Off means no active network at all; on is a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds. */
    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Twenty seconds, then the test fails with the last 20 log lines.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) {
                List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                // With 5 lines, max(0, -15) is 0, so all 5 are shown.
                fail("timed out waiting for " + what + "; last log lines: " + logs.subList(Math.max(0, logs.size() - 20), logs.size()));
            }
            // Gives background threads time to run between looper passes.
            Thread.sleep(10);
        }
    }

    /** Starts the activity the app asked for last, its intent parcelled as the platform would. */
    Activity follow() throws Exception {
        // Each call takes the next request off the queue. If none is left, the assertion fails.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertNotNull("the app asked for no activity", asked);
        Parcel parcel = Parcel.obtain();
        // The round trip fails here on an extra that cannot be parcelled, as it would between
        // processes.
        asked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the app's own Parcelable extras be read back.
        intent.setExtrasClassLoader(getClass().getClassLoader());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs create, start and resume. The controller is kept for later lifecycle steps.
        return (controller = Robolectric.buildActivity(cls, intent).setup()).get();
    }

    /** The launcher's splash, once its seeding thread has finished. */
    static StartScreenActivity splash() throws Exception {
        StartScreenActivity splash = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // Joined so that whatever the seeding thread asks for is queued before follow reads it.
        splash.splashThread.join();
        return splash;
    }

    /** The splash, then the EULA accepted when it is asked, then the tab screen once synced. */
    PerkinsActivity launch() throws Exception {
        splash();
        Activity next = follow();
        if (next instanceof EulaActivity) {
            next.findViewById(R.id.btnAccept).performClick();
            next = follow();
        }
        waitForSync();
        // The last followed activity is the tab screen.
        return (PerkinsActivity) next;
    }

    void waitForSync() throws Exception {
        waitFor("the location sync", new Callable<Boolean>() {
            public Boolean call() {
                return (Boolean) ReflectionHelpers.getStaticField(Restaurant.class, "isInitialized");
            }
        });
    }

    /** The activity a tab shows after the tab is tapped; for a tab of sub-activities, the one on top. */
    static Activity tab(PerkinsActivity main, int index) {
        main.mTabHost.setCurrentTab(index);
        // Lets the tab's activity come up before it is read.
        idle();
        return main.getCurrentActivity();
    }

    static Activity top(ActivityGroup group) {
        idle();
        return group.getLocalActivityManager().getCurrentActivity();
    }

    /** A finger's press and release, moving by dx on the way. */
    static void swipe(View view, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        // One gesture: all events share down time t and come 100 ms apart, with the moves at half
        // and full dx.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A dx of 0 gives a tap.
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle();
    }

    /** A location fix from the GPS. */
    void fix(double latitude, double longitude) {
        // Fixes a second apart or more, as the app asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Timestamps of now, so the fix counts as current.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // An identity set, so a manager shared by several contexts gets the fix only once.
        Set<Object> managers = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        managers.add(app.getSystemService(Context.LOCATION_SERVICE));
        for (Activity a : activities) managers.add(a.getSystemService(Context.LOCATION_SERVICE));
        for (Object lm : managers) shadowOf((LocationManager) lm).simulateLocation(location);
        idle();
    }

    /** Saves a PNG of what the activity shows under target/screens. */
    static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out. A zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
