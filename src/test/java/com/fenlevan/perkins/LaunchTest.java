/*
 * Drives the app from a cold start under Robolectric, with a fresh Device for each test, through
 * the splash, the EULA, the tab screen and the location sync. Each test first builds the state it
 * needs, then calls splash(). That state covers an accepted EULA, stored favourites or revision,
 * connectivity, the GPS provider and records saved through the Parse client. Each test then
 * follows the started activities and waits for the sync before asserting. Assertions read the
 * app's statics by reflection, its local storage, the server's list of registered devices, and
 * Robolectric's log and dialog shadows.
 */
package com.fenlevan.perkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenlevan.perkins.utils.Utils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.PushService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1 to 3: the splash, the EULA and the tab screen with its start-up work. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        // A new Device resets the app's static state before each test.
        device = new Device();
    }

    private LocalStorage storage() {
        // Opens the same preferences the app keeps its revision, favourites and upgrade flag in.
        return new LocalStorage(device.app, PerkinsActivity.PERKINS_STORAGE_KEY);
    }

    /** Notes whether the app opened its web views to remote debugging. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends org.robolectric.shadows.ShadowWebView {
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean on) {
            // Records the last value the app passed, so the test can check it afterwards.
            enabled = on;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void firstLaunchSeedsShowsEulaThenSyncsTabScreen() throws Exception {
        // The splash finishes itself, and its thread has by then seeded the database with four
        // locations.
        assertTrue(Device.splash().isFinishing());
        assertEquals(4, LocationsDatabase.getInstance(device.app).getLocations().size());
        EulaActivity eula = (EulaActivity) device.follow();
        // The EULA text is loaded from the app's assets.
        assertEquals("file:///android_asset/www/eula.html", shadowOf(eula.<android.webkit.WebView>findViewById(R.id.eulaWebView)).getLastLoadedUrl());
        eula.findViewById(R.id.btnAccept).performClick();
        assertTrue(Utils.hasAcceptedEula(device.app));
        PerkinsActivity main = (PerkinsActivity) device.follow();
        device.waitForSync();

        // Five tabs in this order, each with both a label and an icon.
        String[] labels = {"Home", "Locations", "Coupons", "My Locs", "More"};
        for (int i = 0; i < labels.length; i++) {
            View tab = main.getTabWidget().getChildTabViewAt(i);
            assertEquals(labels[i], ((TextView) tab.findViewById(R.id.tabsText)).getText().toString());
            assertTrue(tab.findViewById(R.id.tabsImage) != null);
        }
        // After the sync, six restaurants are known and the stored revision is "3".
        assertEquals(6, Restaurant.getRestaurants().size());
        assertEquals("3", storage().getItem("Locations_Revision"));
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        // The server saw exactly one registration, under the installation id. The saved
        // installation record carries that id and the app's user id.
        assertEquals(Collections.singletonList(installationId), Device.server.registeredDevices);
        ParseObject saved = new ParseQuery<ParseObject>("_Installation").getFirst();
        assertEquals(installationId, saved.getString("installationId"));
        assertEquals(Utils.getUserId(), saved.getString("endUserId"));
        // The first-run flag is set, and analytics logged the new-install event.
        assertTrue(device.app.getSharedPreferences("FIRST_RUN", Context.MODE_PRIVATE).getBoolean("HAS_RUN", false));
        assertTrue(logged("EasyTracker", "NewPerkinsAppInstall"));
        // A release build keeps its web views closed to remote debugging.
        assertFalse(DebuggingShadow.enabled);

        // A later launch, in a new process, skips the EULA, registers the device again and keeps
        // the synced locations.
        device = new Device();
        // Preferences and the database survive the new Device, so the EULA is skipped.
        // registeredDevices was cleared, so a single entry afterwards shows a fresh registration
        // under the same installation id.
        Device.splash();
        assertTrue(device.follow() instanceof PerkinsActivity);
        device.waitForSync();
        assertEquals(6, Restaurant.getRestaurants().size());
        assertEquals(Collections.singletonList(installationId), Device.server.registeredDevices);
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match on any message logged under the tag.
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void declineClosesEulaAndAboutShowsItWithoutButtons() throws Exception {
        Device.splash();
        EulaActivity eula = (EulaActivity) device.follow();
        // Declining finishes the EULA screen and starts no activity after it.
        eula.findViewById(R.id.btnDecline).performClick();
        assertTrue(eula.isFinishing());
        assertNull(shadowOf(device.app).getNextStartedActivity());

        device.acceptEula();
        // With REDISPLAY_EULA set and the EULA already accepted, the screen stays open for reading
        // only, with both buttons gone.
        EulaActivity again = Robolectric.buildActivity(EulaActivity.class,
                new Intent().putExtra(EulaActivity.REDISPLAY_EULA, true)).setup().get();
        assertFalse(again.isFinishing());
        assertEquals(View.GONE, again.findViewById(R.id.btnAccept).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.btnDecline).getVisibility());
    }

    @Test
    public void launchRestoresFavouritesUpgradesThemAndOpensUnreadCoupons() throws Exception {
        device.acceptEula();
        // Favourites are stored as comma-separated ids; 101 and 102 should come back as Restaurant
        // objects.
        storage().setItem("Fav_Locations", "101,102");
        // Server records keyed by sdId: 101 renamed with a new phone, 102 renamed without a phone,
        // and 103 as a third restaurant.
        ParseObject renamed = new ParseObject("Locations");
        renamed.put("LocationName", "Perkins Maple Grove North");
        renamed.put("Phone", "7635550111");
        renamed.put("sdId", 101);
        renamed.save();
        ParseObject lacksPhone = new ParseObject("Locations");
        lacksPhone.put("LocationName", "Perkins Roseville East");
        lacksPhone.put("sdId", 102);
        lacksPhone.save();
        ParseObject location = new ParseObject("Locations");
        location.put("LocationName", "Perkins Rochester");
        location.put("Phone", "5075550103");
        location.put("sdId", 103);
        location.save();
        // A subscription to 103's x-plus-phone channel before launch. The test expects 103 among
        // the favourites afterwards.
        PushService.subscribe(device.app, "x-5075550103", PerkinsActivity.class);
        // An unread message for this installation. The tab screen is expected to open on index 2,
        // Coupons.
        ParseObject message = new ParseObject("InstallationMessage");
        message.put("installationId", ParseInstallation.getCurrentInstallation().getInstallationId());
        message.put("isRead", false);
        message.save();

        Device.splash();
        PerkinsActivity main = (PerkinsActivity) device.follow();
        // The objects are taken before the sync, so the later asserts show that the upgrade
        // changed these same instances in place.
        Restaurant mapleGrove = Restaurant.getFavoriteLocations().get(101);
        Restaurant roseville = Restaurant.getFavoriteLocations().get(102);
        device.waitForSync();
        assertEquals(2, main.mTabHost.getCurrentTab());
        assertTrue(Restaurant.getFavoriteLocations().containsKey(103));
        // The upgrade runs after the sync and sets 1.2_upgrade_complete to "true" when it is done.
        Device.waitFor("the upgrade", () -> "true".equals(storage().getItem("1.2_upgrade_complete")));
        assertEquals("Perkins Maple Grove North", mapleGrove.LocationName);
        assertEquals("7635550111", mapleGrove.Phone);
        // A record that lacks the phone leaves that favourite as it was.
        assertEquals("Perkins Roseville", roseville.LocationName);
        assertEquals("6515550102", roseville.Phone);
        // Every ChannelSubscription row carries the user id. Sorted, the channels are x- plus the
        // new phone of 101 and the kept phone of 102.
        List<String> channels = new ArrayList<String>();
        for (ParseObject sub : new ParseQuery<ParseObject>("ChannelSubscription").find()) {
            channels.add(sub.getString("channel"));
            assertEquals(Utils.getUserId(), sub.getString("endUserId"));
        }
        Collections.sort(channels);
        assertEquals(Arrays.asList("x-6515550102", "x-7635550111"), channels);
    }

    @Test
    public void gpsOffAsksToTurnItOn() throws Exception {
        device.acceptEula();
        // The GPS provider is turned off before launch.
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        device.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location Services Disabled", shadowOf(dialog).getTitle().toString());

        // Turned on in the settings: back in the app, a fix near a restaurant prompts.
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Leaving for the settings and coming back is replayed on the tab screen as pause, stop,
        // restart, start and resume.
        device.controller.pause().stop().restart().start().resume();
        Restaurant siouxFalls = Restaurant.getRestaurants().get(105);
        // A fix at restaurant 105's own coordinates raises the proximity alert.
        device.fix(siouxFalls.Latitude, siouxFalls.Longitude);
        assertEquals("Perkins Proximity Alert!!!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void offlineLaunchSyncsWhenConnectivityReturns() throws Exception {
        device.acceptEula();
        // With no network, the sync neither completes nor stays in progress, and only the four
        // seeded locations are known.
        device.connect(false);
        Device.splash();
        device.follow();
        Device.idle();
        assertFalse((Boolean) ReflectionHelpers.getStaticField(Restaurant.class, "isInitialized"));
        assertFalse((Boolean) ReflectionHelpers.getStaticField(Restaurant.class, "isInitializing"));
        assertEquals(4, Restaurant.getRestaurants().size());

        device.connect(true);
        // The connectivity broadcast the app listens for; the sync then raises the count to six.
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.waitForSync();
        assertEquals(6, Restaurant.getRestaurants().size());
    }

    @Test
    public void serverRevisionNotNewerKeepsStoredLocations() throws Exception {
        device.acceptEula();
        // A stored revision of "3", the same as after a full sync, means no download. The four
        // seeded locations remain, yet the device is still registered.
        storage().setItem("Locations_Revision", "3");
        device.launch();
        assertEquals(4, Restaurant.getRestaurants().size());
        assertFalse(Device.server.registeredDevices.isEmpty());
    }

    @Test
    public void malformedServerDataFailsTheSyncAndKeepsTheRevision() throws Exception {
        File bad = File.createTempFile("locations", ".json");
        // Revision 9 holding one location that has only an id. The next Device resets the server's
        // data file.
        Files.write(bad.toPath(), "{\"revision\": 9, \"perkinsLocations\": [{\"PerkinsLocationId\": 1}]}".getBytes());
        Device.server.dataFile = bad.getPath();
        device.acceptEula();
        Device.splash();
        device.follow();
        // Waits for the log line the app writes from getLocations::onSuccess while handling this
        // data.
        Device.waitFor("the failed sync", () -> ShadowLog.getLogsForTag("PerkinsActivity").stream()
                .anyMatch(l -> l.msg.contains("getLocations::onSuccess - ")));
        assertFalse((Boolean) ReflectionHelpers.getStaticField(Restaurant.class, "isInitialized"));
        // Revision 9 is not stored, and the sync is not marked done.
        assertNull(storage().getItem("Locations_Revision"));
        assertEquals(4, Restaurant.getRestaurants().size());
        // The stored locations are kept too, for the next start.
        assertEquals(4, new LocationsDatabase(device.app).getLocations().size());
    }
}
