/*
 * Drives the locations tab through Robolectric. Each test builds a new Device, accepts the EULA
 * and launches the main activity, then feeds GPS fixes, taps, searches and connectivity changes,
 * and checks the dialogs, toasts, views, started intents and stored data that result. map()
 * switches to tab 1, takes its top activity as the map, waits for the pins and stores the tab in
 * locTab, which open() and the later Device.top calls read. Restaurants are picked by list index,
 * and the tests show that index 104 is the location open(104) shows and whose phone is 7015550104.
 */
package com.fenlevan.perkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 6 to 10 and 13: proximity alerts, the map and its search, a location and My Locations. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private Device device;
    private PerkinsActivity main;
    /**
     * Set only by map(), so it stays null in a test until map() or open() has run.
     */
    private LocationTabActivity locTab;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.acceptEula();
        main = device.launch();
    }

    /**
     * Returns the loaded map and, as a side effect, sets locTab, which is why open() calls it and
     * drops the result.
     */
    private LocationMapActivity map() throws Exception {
        locTab = (LocationTabActivity) Device.tab(main, 1);
        final LocationMapActivity map = (LocationMapActivity) Device.top(locTab);
        Device.waitFor("the pins", map::isLocationsLoaded);
        Device.idle(); // they are put on the map on the UI thread
        return map;
    }

    /**
     * Runs map() first so locTab is set and the pins are loaded, then sets the static
     * selectedLocId before starting the sub-activity; the fave test shows that the screen opened
     * with 104 is the location at index 104.
     */
    private LocationActivity open(int id) throws Exception {
        map();
        LocationTabActivity.selectedLocId = id;
        locTab.startSubActivity("location", LocationActivity.class);
        return (LocationActivity) Device.top(locTab);
    }

    /**
     * A view that is missing or is not a TextView fails here with a NullPointerException or
     * ClassCastException rather than a failed assertion.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts every dialog shown so far in the test, cancelled ones included, so tests compare it
     * before and after a step rather than expect a fixed total.
     */
    private static int shownDialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    /**
     * Converts degrees to the E6 microdegrees GeoPoint uses; the cast truncates toward zero, so
     * 45.5 becomes 45500000.
     */
    private static GeoPoint at(Restaurant r) {
        return new GeoPoint((int) (r.Latitude * 1E6), (int) (r.Longitude * 1E6));
    }

    /**
     * Checks latitude and longitude separately, so a failure shows which axis is off.
     */
    private static void assertCentre(GeoPoint expected, MapView mapView) {
        assertEquals(expected.getLatitudeE6(), mapView.getMapCenter().getLatitudeE6());
        assertEquals(expected.getLongitudeE6(), mapView.getMapCenter().getLongitudeE6());
    }

    @Test
    public void aFixWithinOneKilometrePromptsUntilFavedOrIgnored() throws Exception {
        Restaurant siouxFalls = Restaurant.getRestaurants().get(105);
        int before = shownDialogs();
        // One degree of latitude is about 111 km, so 0.0099 north is about 1.10 km and must show
        // nothing, while 0.0081 north is about 0.90 km and must prompt.
        device.fix(siouxFalls.Latitude + 0.0099, siouxFalls.Longitude); // 1.1 km north
        assertEquals(before, shownDialogs());
        device.fix(siouxFalls.Latitude + 0.0081, siouxFalls.Longitude); // 0.9 km north
        // Cancelling dismisses the prompt without answering it, so the next fix, 0.008 north or
        // about 0.89 km, must prompt again.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // Back, or a tap outside it
        before = shownDialogs();
        device.fix(siouxFalls.Latitude + 0.008, siouxFalls.Longitude);
        assertEquals(before + 1, shownDialogs());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Perkins Proximity Alert!!!", shadowOf(alert).getTitle().toString());
        // Accepting faves the location, after which even a fix right on it shows no dialog.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor("the fave", siouxFalls::isFavorite);
        before = shownDialogs();
        device.fix(siouxFalls.Latitude, siouxFalls.Longitude);
        assertEquals(before, shownDialogs());

        Restaurant desMoines = Restaurant.getRestaurants().get(106);
        device.fix(desMoines.Latitude, desMoines.Longitude);
        // Declining marks the location ignored; the looper is run before the ignore is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(desMoines.isIgnored());
        before = shownDialogs();
        // A fix 0.001 north, about 110 m away, must then stay silent, and the stored ignore list
        // holds just this one id as its text.
        device.fix(desMoines.Latitude + 0.001, desMoines.Longitude);
        assertEquals(before, shownDialogs());
        assertEquals(desMoines.PerkinsLocationId + "",
                new LocalStorage(device.app, PerkinsActivity.PERKINS_STORAGE_KEY).getItem("Ignored_Locations"));
    }

    @Test
    public void mapPinsBalloonsAndTheLocationButton() throws Exception {
        LocationMapActivity map = map();
        MapView mapView = (MapView) map.findViewById(R.id.mapview);
        // If several pin overlays were present the last would win; with none, pins stays null and
        // size() throws.
        PerkinsItemizedOverlay pins = null;
        for (Overlay o : mapView.getOverlays()) {
            if (o instanceof PerkinsItemizedOverlay) pins = (PerkinsItemizedOverlay) o;
        }
        assertEquals(6, pins.size());

        Restaurant fargo = Restaurant.getRestaurants().get(104);
        // Given null, toPixels returns a new Point with the pin's screen position, and the tap
        // lands 10 px above that point.
        Point pt = mapView.getProjection().toPixels(at(fargo), null);
        Device.swipe(mapView, pt.x, pt.y - 10, 0);
        // The balloon is taken as the map's newest child view, and its text must start with the
        // location's name and address.
        TextView balloon = (TextView) mapView.getChildAt(mapView.getChildCount() - 1);
        assertTrue(balloon.getText().toString().startsWith(fargo.LocationName + "\n" + fargo.Address));
        // A tap near the bottom-left corner, away from the pin, must take the balloon out of the
        // map's children.
        Device.swipe(mapView, 5, mapView.getHeight() - 5, 0);
        assertEquals(-1, mapView.indexOfChild(balloon));

        // The position is worked out again rather than reused, so the second tap follows the pin
        // even if the map has moved.
        pt = mapView.getProjection().toPixels(at(fargo), null);
        Device.swipe(mapView, pt.x, pt.y - 10, 0);
        // Clicking the balloon pushes the location screen onto the locations tab.
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        LocationActivity location = (LocationActivity) Device.top(locTab);
        assertEquals(fargo.LocationName, text(location, R.id.location_title));

        location.onBackBtnClick(null);
        // With no fix yet the location button only shows a toast; after the fix at 45.5, -95.5 it
        // centres the map on 45500000, -95500000.
        map.onLocationClick(null);
        assertEquals("Waiting for location, try again when location found", ShadowToast.getTextOfLatestToast());
        device.fix(45.5, -95.5);
        map.onLocationClick(null);
        assertCentre(new GeoPoint(45500000, -95500000), mapView);
    }

    /**
     * Fills the search box and presses search as the button would; the text may be empty.
     */
    private void search(LocationMapActivity map, String text) {
        ((EditText) map.findViewById(R.id.search_location_text)).setText(text);
        map.onSearchClick(null);
    }

    @Test
    public void onlineSearchCentresTheMapOrSaysWhatWentWrong() throws Exception {
        final LocationMapActivity map = map();
        final MapView mapView = (MapView) map.findViewById(R.id.mapview);
        final GeoPoint rochester = at(Restaurant.getRestaurants().get(103));
        search(map, "Rochester MN");
        // Only latitude is polled while the geocoder answers; both axes are asserted once it
        // matches.
        Device.waitFor("the geocoder", () -> mapView.getMapCenter().getLatitudeE6() == rochester.getLatitudeE6());
        assertCentre(rochester, mapView);

        // A place with no results shows a dialog that quotes the search text.
        search(map, "Atlantis");
        Device.waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "No search results for \"Atlantis\"".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        // Device.server is a static field, and after its data file is switched the search must end
        // in the Search Error toast instead of a dialog.
        Device.server.dataFile = "missing.json";
        search(map, "Fargo");
        Device.waitFor("the toast", () -> "Search Error".equals(ShadowToast.getTextOfLatestToast()));

        int before = shownDialogs();
        // An empty search must neither show a dialog nor push a screen, so the map stays on top of
        // the tab.
        search(map, "");
        Device.idle();
        assertEquals(before, shownDialogs());
        assertEquals(map, Device.top(locTab));
    }

    @Test
    public void offlineSearchListsMatchesAndOpensOne() throws Exception {
        LocationMapActivity map = map();
        // Offline, a search lists matching stored locations on a new screen instead of moving the
        // map.
        device.connect(false);
        search(map, "zzz");
        SearchResultActivity results = (SearchResultActivity) Device.top(locTab);
        // With no match the adapter is empty and the list's empty view quotes the text.
        assertEquals(0, results.getListAdapter().getCount());
        assertEquals("No locations match \"zzz\".", text(results, android.R.id.empty));
        results.onBackBtnClick(null);

        search(map, "mn");
        results = (SearchResultActivity) Device.top(locTab);
        ListView list = results.getListView();
        // Three locations match "mn"; tapping the first row opens the location with id 101 and
        // sets the tab's static selected id to it.
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        LocationActivity location = (LocationActivity) Device.top(locTab);
        assertEquals("Perkins Maple Grove", text(location, R.id.location_title));
        assertEquals(101, LocationTabActivity.selectedLocId);
    }

    /**
     * Fetches every ChannelSubscription object with no filter, so the counts below cover all of
     * them.
     */
    private List<ParseObject> subscriptions() throws Exception {
        return new ParseQuery<ParseObject>("ChannelSubscription").find();
    }

    @Test
    public void faveAndRemoveKeepChannelSubscriptionAndMyLocations() throws Exception {
        final Restaurant fargo = Restaurant.getRestaurants().get(104);
        LocationActivity location = open(104);
        assertTrue(text(location, R.id.tv_loc_info).startsWith(fargo.Address + "\n" + fargo.City));
        View add = location.findViewById(R.id.btn_add_to_myperkins);
        assertEquals("Add to My Locations", ((TextView) add).getText().toString());
        // Offline, tapping Add only shows the no-connection dialog and changes neither the label
        // nor the fave.
        device.connect(false);
        add.performClick();
        assertEquals("Could Not Connect to the Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Add to My Locations", ((TextView) add).getText().toString());
        assertTrue(!fargo.isFavorite());
        device.connect(true);
        // Online, the fave is saved, the label becomes Remove, the installation joins a channel
        // named x plus the location's phone digits, and one subscription object exists.
        add.performClick();
        Device.waitFor("the fave", fargo::isFavorite);
        Device.idle();
        assertEquals("Remove from My Locations", ((TextView) add).getText().toString());
        assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("x-7015550104"));
        assertEquals(1, subscriptions().size());

        // My Locations, on tab 3, lists the single fave.
        MyPerkinsTabActivity myTab = (MyPerkinsTabActivity) Device.tab(main, 3);
        MyPerkinsActivity myLocs = (MyPerkinsActivity) Device.top(myTab);
        assertEquals(1, myLocs.getListAdapter().getCount());

        // Back on the locations tab the same button now removes: the fave, the channel and the My
        // Locations row all go, and the list already open in tab 3 updates without being reopened.
        Device.tab(main, 1);
        add.performClick();
        Device.idle();
        assertTrue(!fargo.isFavorite());
        assertTrue(!ParseInstallation.getCurrentInstallation().getList("channels").contains("x-7015550104"));
        assertEquals(0, myLocs.getListAdapter().getCount());
        // Adding again still leaves exactly one subscription object, so a remove-and-add cycle
        // does not pile up rows.
        add.performClick();
        Device.waitFor("the second fave", fargo::isFavorite);
        assertEquals(1, subscriptions().size());

        Device.tab(main, 3);
        // A tap on the row sets that tab's own static selected id and opens the location screen
        // inside tab 3.
        myLocs.getListView().performItemClick(null, 0, 0);
        assertEquals(104, MyPerkinsTabActivity.selectedLocId);
        assertEquals(fargo.LocationName, text(Device.top(myTab), R.id.location_title));
    }

    @Test
    public void callDirectionsAndShare() throws Exception {
        LocationActivity location = open(104);
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        location.onCallBtnClick(null);
        // Each getNextStartedActivity call removes the oldest started intent, so the null check at
        // the end shows the Facebook share started no activity.
        Intent dial = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:7015550104", dial.getDataString());

        device.connect(false);
        location.onDriveBtnClick(null);
        assertEquals("Could Not Connect to the Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        device.connect(true);
        // Online but with no fix, directions stop at a dialog; after the fix at 46.5, -96.5 the
        // web view loads a maps URL with that fix as saddr, the location's coordinates as daddr
        // and dirflg=d.
        location.onDriveBtnClick(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Couldn't get your current location"));
        device.fix(46.5, -96.5);
        location.onDriveBtnClick(null);
        DirectionsActivity directions = (DirectionsActivity) Device.top(locTab);
        assertEquals("http://maps.google.com/maps?saddr=46.5,-96.5&daddr=46.8618,-96.8423&dirflg=d",
                shadowOf((WebView) directions.findViewById(R.id.directionsWebView)).getLastLoadedUrl());
        directions.onBackBtnClick(null);

        location.onShareBtnClick(null);
        ShareActivity share = (ShareActivity) Device.top(locTab);
        assertEquals("Perkins Fargo", text(share, R.id.share_location_title));
        // Email and Twitter each start a chooser wrapping the real intent: ACTION_SEND for email
        // and a Twitter status link for Twitter.
        share.onEmailBtnClick(null);
        Intent chooser = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        share.onTwitterBtnClick(null);
        chooser = shadowOf(device.app).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString().startsWith("http://twitter.com/home?status=I%20found"));
        // Facebook shows a dialog titled with the post name, and the helper's session is valid
        // afterwards.
        share.onFacebookBtnClick(null);
        assertEquals("Perkins Restaurant & Bakery", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(FacebookHelpers.getInstance().isSessionValid());
        // Each share must have logged its event name under the EasyTracker tag.
        for (String event : new String[]{"EmailShare", "TwitterShare", "FacebookShare"}) {
            assertTrue(event, ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.contains(event)));
        }
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }
}
